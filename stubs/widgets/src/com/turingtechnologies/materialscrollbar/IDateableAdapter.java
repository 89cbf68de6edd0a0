/* Stand-in for the scroll bar library of this package, which no registry serves here. */
package com.turingtechnologies.materialscrollbar;

import java.util.Date;

/** An adapter that dates each row, shown by DateAndTimeIndicator. */
public interface IDateableAdapter {
    Date getDateForElement(int element);
}
