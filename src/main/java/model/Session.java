package model;

import com.renvivex.easiair.protocol.connect.Function;

import java.util.ArrayList;
import java.util.List;

/**
 * The functions of one device that still wait for an answer.
 */
public class Session {

    private String identity;
    /**
     * A plain ArrayList, so it must not be changed from two threads at once.
     */
    private final List<Function> functions = new ArrayList<>();

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public void addFunction(Function function) {
        functions.add(function);
    }

    /**
     * Removes the waiting function of the same type.
     */
    public void removeFunction(Function function) {
        // Only the first waiting function of that type is removed. With no match nothing changes.
        for (int i = 0; i < functions.size(); i++) {
            if (functions.get(i).getType() == function.getType()) {
                functions.remove(i);
                return;
            }
        }
    }

    /**
     * 0 means nothing of this device is left waiting.
     */
    public int getFunctionCount() {
        return functions.size();
    }
}
