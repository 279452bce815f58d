package entity;

import com.renvivex.easiair.protocol.connect.Function;

import java.util.List;

/**
 * Another device that uses the receiver, as the device list shows it: who it is, the functions
 * it asks for or runs, and how the list sorts it.
 */
public interface Device {

    String getIdentity();

    void setIdentity(String identity);

    String getName();

    void setName(String name);

    int getType();

    void setType(int type);

    int getProtoVersion();

    void setProtoVersion(int protoVersion);

    void setDeviceVersion(String deviceVersion);

    int getState();

    void setState(int state);

    int getPriority();

    long getUpdateTime();

    void setUpdateTime(long updateTime);

    void setControlling(boolean controlling);

    void setControllable(boolean controllable);

    List<Function> getFunctions();

    /**
     * A function of a type already held is added beside it. updateFunction replaces it instead.
     */
    void addFunction(Function function);

    /**
     * Removes the function of the same type.
     */
    void removeFunction(Function function);

    /**
     * Replaces the function of the same type.
     */
    void updateFunction(Function function);
}
