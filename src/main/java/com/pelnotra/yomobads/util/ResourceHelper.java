/*
 * Resolves resource IDs by type and name at run time. It first reads constants from the host app's
 * generated R class through reflection and, if that yields 0, asks Resources.getIdentifier.
 * findViewByName and inflateLayout use this against the tracked application.
 */
package com.pelnotra.yomobads.util;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;

import java.lang.reflect.Field;

public class ResourceHelper {


    public static int getResourceId(Context context, String type, String name) {
        String packageName = context.getApplicationContext().getPackageName();
        int resourceId = 0;
        try {
            // The R class is looked up under the application's package name; its nested classes
            // are named like R$layout, so the part after "$" is compared with type, and "id"
            // matches R$id.
            @SuppressWarnings("rawtypes") Class rClass = Class.forName(packageName + ".R");
            @SuppressWarnings("rawtypes") Class[] typeClasses = rClass.getClasses();
            @SuppressWarnings("rawtypes") Class typeClass = null;
            for (Class r : typeClasses) {
                if (r.getName().split("\\$")[1].equals(type)) {
                    typeClass = r;
                    break;
                }
            }
            if (typeClass != null) {
                Field field = typeClass.getField(name);
                // The field is static, so the argument passed to getInt is ignored.
                resourceId = field.getInt(typeClass);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        // The fallback covers both a missing R class and a missing field; getIdentifier returns 0
        // when nothing matches.
        if (resourceId == 0) {
            resourceId = context.getResources().getIdentifier(name, type, context.getPackageName());
        }
        return resourceId;
    }

    public static View findViewByName(View parent, String id) {
        Application application = ActivityTracker.getApplication();
        if (application == null){
            return null;
        }
        int viewId = ResourceHelper.getResourceId(application, "id", id);
        // An unknown view name throws Resources.NotFoundException, whereas inflateLayout returns
        // null for an unknown layout.
        if (viewId == 0) {
            throw new Resources.NotFoundException("Can not found view:  " + id);
        } else {
            return parent.findViewById(viewId);
        }
    }

    public static View inflateLayout(String layout) {
        Application application = ActivityTracker.getApplication();
        if (application == null){
            return null;
        }
        int layoutId = ResourceHelper.getResourceId(application, "layout", layout);
        if (layoutId == 0) {
            return null;
        }
        // With a null parent, the root element's layout_ attributes are not applied until the view
        // is added to a container.
        return LayoutInflater.from(application).inflate(layoutId, null);
    }
}
