// Stand-in for the platform type: a group base-data field.
package kd.bos.entity.property;

public class GroupProp extends BasedataProp {
}
