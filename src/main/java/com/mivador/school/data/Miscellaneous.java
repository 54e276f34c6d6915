/*
 * One miscellaneous charge: an amount held as a string and the months it covers. In the dashboard
 * fee test, a tuition row for a listed month gains this amount, so April's 50 plus 600 makes 650,
 * while June gains nothing.
 */
package com.mivador.school.data;

import com.google.gson.annotations.SerializedName;

public class Miscellaneous {

    @SerializedName("m_f_fare")
    private String mFfare;

    /** Months the tuition applies to, such as "Apr, May". */
    @SerializedName("concatenated_miscellaneous_months")
    private String concatenatedMiscellaneousMonths;

    public String getMFfare() {
        return mFfare;
    }

    public String getConcatenatedMiscellaneousMonths() {
        return concatenatedMiscellaneousMonths;
    }
}
