// Stand-in for the platform type: a flex (assistant) field.
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
}
