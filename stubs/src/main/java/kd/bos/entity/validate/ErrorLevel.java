// Stand-in for the platform type: how serious a validation message is.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error
}
