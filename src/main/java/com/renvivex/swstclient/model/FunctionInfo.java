/*
 * Describes one entry in a list of client functions: its display name, icon, target activity
 * class, id and command type. The JSON constructor resolves resource names into Android resource
 * ids and loads the activity class. It rejects entries whose platform bitmask does not overlap the
 * caller's platform. Missing JSON keys and unknown class names are reported as the same
 * PlatFormNotSupportException, so callers see every failure as "not supported". The two direct
 * constructors take their values as given. isSupported additionally filters by command type when
 * AppConfig enables filtering.
 */
package com.renvivex.swstclient.model;

import android.content.Context;

import com.renvivex.swstclient.MyApplication;
import com.renvivex.swstclient.AppConfig;
import com.renvivex.swstclient.util.ResourceUtil;

import app.AppContext;

import org.json.JSONException;
import org.json.JSONObject;

public class FunctionInfo {

    /**
     * Thrown for a platform mismatch, but also for malformed JSON and for an action class that
     * cannot be loaded.
     */
    public static class PlatFormNotSupportException extends Exception {
        @Override
        public String toString() {
            return "Platform of the connected server do not support this function";
        }
    }

    private static final String KEY_NAME = "name";
    private static final String KEY_DRAWABLE = "drawable";
    private static final String KEY_PLATFORM = "platform";
    private static final String KEY_ACTION = "action";
    private static final String KEY_ID = "id";
    private static final String KEY_COMMAND_TYPE = "commandType";

    public static final String AV_LIST_ENTRANCE = "av_list_entrance";
    public static final String DESKTOP_ENTRANCE = "desktop_entrance";
    public static final String CONTROLLER_ENTRANCE = "controller_entrance";

    /**
     * display name
     */
    private String name;
    /**
     * drawable resource id
     */
    private int icon;
    /**
     * drawable url
     */
    private String iconUrl;
    /**
     * action class
     */
    private Class activityClass;
    /**
     * functionId
     */
    private String functionId;
    /**
     * identifier resource id of functionId, or its hashCode
     */
    private int idHash;
    /**
     * 实现对应的命令类型号
     */
    private int commandType;

    public FunctionInfo(JSONObject object, int platform) throws PlatFormNotSupportException {
        try {
            int objPlatform = object.getInt(KEY_PLATFORM);
            // The platforms are bitmasks, and any shared bit is enough: a platform of 6 and an
            // objPlatform of 2 give 6 & 2 = 2, so the entry is kept; an objPlatform of 8 gives 0,
            // so it is rejected.
            if ((platform & objPlatform) == 0) {
                throw new PlatFormNotSupportException();
            }

            Context context = AppContext.getInstance().getContext();
            String name =  object.getString(KEY_NAME);
            // The JSON name is a string resource name; it is resolved to a resource id and then to
            // its text.
            this.name = MyApplication.getInstance().getString(ResourceUtil.getStringId(context, name) );
            this.icon = ResourceUtil.getDrawableId(context, object.getString(KEY_DRAWABLE));
            // Here idHash comes from the identifier resource named by the id string, whereas the
            // direct constructors use functionId.hashCode().
            this.idHash = ResourceUtil.getIdentifierId(context, object.getString(KEY_ID));
            // The action value must be a fully qualified class name loadable by Class.forName.
            this.activityClass=Class.forName( object.getString(KEY_ACTION));
            this.functionId=object.getString(KEY_ID);
            this.commandType = object.getInt(KEY_COMMAND_TYPE);
        } catch (JSONException e) {
            // A missing key or a value of the wrong type ends construction with the same exception
            // as a platform mismatch.
            throw new FunctionInfo.PlatFormNotSupportException();
        } catch (ClassNotFoundException e) {
            throw new FunctionInfo.PlatFormNotSupportException();
        }
    }

    public boolean isSupported() {
        //if filter is not enabled, every function is supported
        if (!AppConfig.getInstance().isFilterEnabled()) {
            return true;
        }

        int[] supportedStates = AppConfig.getInstance().getSupportedStates();
        for (int state : supportedStates) {
            if (state == commandType) {
                return true;
            }
        }
        return false;
    }

    public Class getActivityClass() {
        return activityClass;
    }

    public int getCommandType() {
        return commandType;
    }

    public String getFunctionId() {
        return functionId;
    }

    public int getIcon() {
        return icon;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getIdHash() {
        return idHash;
    }

    public String getName() {
        return name;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * idHash is functionId.hashCode(), so a null functionId throws NullPointerException; iconUrl
     * stays null in this variant.
     */
    public FunctionInfo(String name, int icon, Class activityClass, String functionId, int commandType){
        this.name = name;
        this.icon = icon;
        this.activityClass = activityClass;
        this.functionId=functionId;
        this.commandType = commandType;
        idHash = functionId.hashCode();
    }

    /**
     * Same as the constructor above, but it also stores an icon URL alongside the drawable id.
     */
    public FunctionInfo(String name, int icon, String iconUrl, Class activityClass,String functionId, int commandType) {
        this.name = name;
        this.icon = icon;
        this.iconUrl = iconUrl;
        this.activityClass = activityClass;
        this.functionId=functionId;
        this.commandType = commandType;
        idHash = functionId.hashCode();
    }


}
