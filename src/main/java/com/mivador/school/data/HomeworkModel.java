/*
 * Keeps homework entries as plain Object, so Gson gives each one back as a map, list or primitive
 * with no fixed shape.
 */
package com.mivador.school.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HomeworkModel {

    @SerializedName("homework")
    private List<Object> homework;

    public List<Object> getHomework() {
        return homework;
    }
}
