/*
 * Gson fills the one list from the reply's "student_attendence" key and leaves it null when that
 * key is absent.
 */
package com.mivador.school.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AttendanceModel {

    @SerializedName("student_attendence")
    private List<Attendances> studentAttendance;

    public List<Attendances> getStudentAttendance() {
        return studentAttendance;
    }
}
