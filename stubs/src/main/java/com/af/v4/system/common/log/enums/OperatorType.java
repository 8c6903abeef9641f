// Stand-in for the host application's log enum, which is not served.
package com.af.v4.system.common.log.enums;

public enum OperatorType {
    SYSTEM
}
