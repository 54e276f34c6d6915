/*
 * One attendance record as Gson reads it. Both the date and the type id stay strings, so any date
 * or count logic must parse them itself.
 */
package com.mivador.school.data;

import com.google.gson.annotations.SerializedName;

public class Attendances {

    /** "yyyy-MM-dd" */
    @SerializedName("date")
    private String date;

    @SerializedName("attendence_type_id")
    private String attendenceTypeId;

    public String getDate() {
        return date;
    }

    public String getAttendenceTypeId() {
        return attendenceTypeId;
    }
}
