// Stand-in for the host platform's BaseDataRefenceKey: which base data record is referred to, and by which entity.
package kd.bos.basedataref;

public class BaseDataRefenceKey {
    private final Object basePKValue;
    private final String refEntityKey;

    public BaseDataRefenceKey(Object basePKValue, String refEntityKey) {
        this.basePKValue = basePKValue;
        this.refEntityKey = refEntityKey;
    }

    public Object getBasePKValue() {
        return basePKValue;
    }

    public String getRefEntityKey() {
        return refEntityKey;
    }
}
