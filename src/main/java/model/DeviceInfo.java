/*
 * A mutable holder for one device's fields, with plain getters and setters. Its functions sit in a
 * thread-safe list, and removeFunction and updateFunction find entries by function type.
 * getPriority always returns 0.
 */
package model;

import com.renvivex.easiair.protocol.connect.Function;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import entity.Device;

/**
 * The device model of the device list.
 */
public class DeviceInfo implements Device {

    private String identity;
    private String name;
    private int type;
    private int protoVersion;
    private String deviceVersion;
    private boolean supportKeyboard;
    private int state;
    private long updateTime;
    private boolean controlling;
    private boolean controllable;
    /**
     * CopyOnWriteArrayList copies its array on each change. Iteration therefore runs over a
     * snapshot and cannot throw ConcurrentModificationException while another thread edits the
     * list.
     */
    private final List<Function> functions = new CopyOnWriteArrayList<>();

    @Override
    public String getIdentity() {
        return identity;
    }

    @Override
    public void setIdentity(String identity) {
        this.identity = identity;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public void setType(int type) {
        this.type = type;
    }

    @Override
    public int getProtoVersion() {
        return protoVersion;
    }

    @Override
    public void setProtoVersion(int protoVersion) {
        this.protoVersion = protoVersion;
    }

    @Override
    public void setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public void setSupportKeyboard(boolean supportKeyboard) {
        this.supportKeyboard = supportKeyboard;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public void setState(int state) {
        this.state = state;
    }

    /**
     * The receiver reports no priority, so all devices rank the same here.
     */
    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public long getUpdateTime() {
        return updateTime;
    }

    @Override
    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public boolean isControlling() {
        return controlling;
    }

    @Override
    public void setControlling(boolean controlling) {
        this.controlling = controlling;
    }

    @Override
    public void setControllable(boolean controllable) {
        this.controllable = controllable;
    }

    @Override
    public List<Function> getFunctions() {
        // Returns the live list, not a copy, so a caller's changes land in this device.
        return functions;
    }

    @Override
    public void addFunction(Function function) {
        // No check for an existing function of the same type, so duplicates can build up.
        // removeFunction and updateFunction then act only on the first match.
        functions.add(function);
    }

    @Override
    public void removeFunction(Function function) {
        // The loop reads a snapshot, which lets it remove during iteration. Returning after the
        // first hit removes at most one entry.
        for (Function stored : functions) {
            if (stored.getType() == function.getType()) {
                functions.remove(stored);
                return;
            }
        }
    }

    @Override
    public void updateFunction(Function function) {
        // A type that is not present leaves the list unchanged. Update never adds.
        for (int i = 0; i < functions.size(); i++) {
            if (functions.get(i).getType() == function.getType()) {
                functions.set(i, function);
                return;
            }
        }
    }

    @Override
    public String toString() {
        // Only the number of functions is printed, not the functions themselves.
        return "DeviceInfo{" + identity + ", " + name + ", type=" + type + ", functions=" + functions.size() + "}";
    }
}
