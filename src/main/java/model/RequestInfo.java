/*
 * An immutable prompt value with two shapes. One carries a bare count. The other carries one named
 * device's function and command, with the count fixed at 1.
 */
package model;

/**
 * A new request to show: either one named device's function, or only how many requests wait.
 */
public class RequestInfo {

    private int count;
    private String name;
    private int functionType;
    private int functionState;
    private int deviceType;
    private int commandId;

    /**
     * Count-only form: name stays null and the function, device and command fields stay 0.
     */
    public RequestInfo(int count) {
        this.count = count;
    }

    public RequestInfo(String name, int functionType, int functionState, int deviceType, int commandId) {
        // A single named request always counts as one, whatever else is waiting.
        this.count = 1;
        this.name = name;
        this.functionType = functionType;
        this.functionState = functionState;
        this.deviceType = deviceType;
        this.commandId = commandId;
    }

    public int getCount() {
        return count;
    }

    public String getName() {
        return name;
    }

    public int getFunctionType() {
        return functionType;
    }

    public int getFunctionState() {
        return functionState;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public int getCommandId() {
        return commandId;
    }
}
