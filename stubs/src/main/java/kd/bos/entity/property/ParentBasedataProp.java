// Stand-in for the platform type: the parent field of tree base data.
package kd.bos.entity.property;

public class ParentBasedataProp extends GroupProp {
    public String getLongNumberDLM() {
        return ".";
    }
}
