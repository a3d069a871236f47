package com.lorrabex.config;

import android.content.res.Resources;

import com.es.utils.PackageReflection;

public class BuilderConfig {
    public static final boolean IS_HOLA = isHolaProject();
    public static final boolean IS_CALMENEX = !isHolaProject();

    /**
     * Only a resource value of "true", in any letter case, counts as Hola. Any other value,
     * including a missing one, means Calmenex.
     */
    private static boolean isHolaProject() {
        try {
            return Boolean.parseBoolean(PackageReflection.getRClassStringRes("project_is_hola"));
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }
}
