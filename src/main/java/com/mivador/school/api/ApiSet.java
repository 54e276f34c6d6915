/*
 * Declares three form-encoded POST calls that Retrofit builds against the base URL from ApiClient.
 * Each parameter becomes one form field under its @Field name, and Gson turns the reply into the
 * matching model class.
 */
package com.mivador.school.api;

import com.mivador.school.data.AttendanceModel;
import com.mivador.school.data.FeesModel;
import com.mivador.school.data.HomeworkModel;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ApiSet {

    @FormUrlEncoded
    @POST("homework")
    Call<HomeworkModel> getHomeworks(@Field("class_id") String classId, @Field("section_id") String sectionId,
                                     @Field("session_id") String sessionId);

    @FormUrlEncoded
    @POST("fees")
    Call<FeesModel> getStudentFeeTest(@Field("student_session_id") String studentSessionId,
                                      @Field("session_id") String sessionId);

    /**
     * Sends only the student session id, while the fee call also sends the session id.
     */
    @FormUrlEncoded
    @POST("attendance")
    Call<AttendanceModel> getAttendence(@Field("student_session_id") String studentSessionId);
}
