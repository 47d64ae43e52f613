// Stand-in for the platform type: one row of a data set.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(String field);

    Long getLong(String field);

    Integer getInteger(String field);

    String getString(String field);

    Boolean getBoolean(String field);

    Date getDate(String field);

    BigDecimal getBigDecimal(String field);
}
