package com.pelnotra.yomobads.util;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;

import java.lang.reflect.Field;

public class ResourceHelper {


    public static int getResourceId(Context context, String obj, String res) {
        String packageYes = context.getApplicationContext().getPackageName();
        int resourceId = 0;
        try {
            @SuppressWarnings("rawtypes") Class localClass = Class.forName(packageYes + ".R");
            @SuppressWarnings("rawtypes") Class[] arrayOfClass = localClass.getClasses();
            @SuppressWarnings("rawtypes") Class require = null;
            for (Class r : arrayOfClass) {
                if (r.getName().split("\\$")[1].equals(obj)) {
                    require = r;
                    break;
                }
            }
            if (require != null) {
                Field field = require.getField(res);
                resourceId = field.getInt(require);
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
        if (resourceId == 0) {
            resourceId = context.getResources().getIdentifier(res, obj, context.getPackageName());
        }
        return resourceId;
    }

    public static View findViewByName(View parent, String id) {
        Application application = ActivityTracker.getApplication();
        if (application == null){
            return null;
        }
        int viewId = ResourceHelper.getResourceId(application, "id", id);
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
        View view = LayoutInflater.from(application).inflate(layoutId, null);
        return view;
    }
}
