/*
 * Holds the fee reply's two lists: one row per fee, and charges listed by month. Gson leaves
 * either list null when its key is missing.
 */
package com.mivador.school.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FeesModel {

    @SerializedName("fees_data")
    private List<StudentFee> feesData;

    @SerializedName("miscellaneous_fees")
    private List<Miscellaneous> miscellaneousFees;

    public List<StudentFee> getFeesData() {
        return feesData;
    }

    public List<Miscellaneous> getMiscellaneousFees() {
        return miscellaneousFees;
    }
}
