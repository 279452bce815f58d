/*
 * Static helpers that copy same-named field values between objects by reflection and map a video
 * path to a JPEG thumbnail path in a hidden directory on external storage.
 */
package com.renvivex.swstclient.module.av.util;

import android.os.Environment;

import com.renvivex.commons.utils.MD5Utils;

import java.io.File;
import java.lang.reflect.Field;

public class ThumbnailUtil {
    private static final String THUMBNAIL_DIR;

    static {
        THUMBNAIL_DIR = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "Renvivex" + File.separator + ".thumbnail" + File.separator;
    }

    private ThumbnailUtil() {

    }

    /**
     * 把from对象中field的值赋值给target对象。
     *
     * @param from   源对象
     * @param target 目标对象，target需要实例化
     */
    public static <T> T copyFields(Object from, T target) {
        // Only fields declared on the target's own class are visited, each matched by name against
        // fields declared on the source's class; inherited fields are not copied, names the source
        // lacks are skipped through the caught exception, and null source values leave the
        // target's value as it was.
        for (Field targetField : target.getClass().getDeclaredFields()) {
            try {
                Field sourceField = from.getClass().getDeclaredField(targetField.getName());
                if (sourceField == null) {
                    continue;
                }
                sourceField.setAccessible(true);
                Object value = sourceField.get(from);
                if (value != null) {
                    targetField.setAccessible(true);
                    targetField.set(target, value);
                }
            } catch (NoSuchFieldException | IllegalAccessException ignored) {
            }
        }
        return target;
    }

    /**
     * 获取视频缩略图的保存路径
     *
     * @param path 视频路径
     * @return 缩略图路径，目录无法创建时返回 null
     */
    public static String getThumbnailPath(String path) {
        File targetDir = new File(THUMBNAIL_DIR);
        if (!targetDir.exists() && !targetDir.mkdirs()) {
            return null;
        } else {
            // The file name is the MD5 of the video path, so the same path always maps to the same
            // thumbnail file.
            return THUMBNAIL_DIR + MD5Utils.toMd5(path) + ".jpg";
        }
    }
}
