package com.mivador.school.utils;

public class Constants {

    /** The school server's base URL, also the prefix of saved image paths; set to point elsewhere. */
    public static String schoolUrl = "http://127.0.0.1:8080/";

    public static final String className = "className";
    public static final String sessionId = "sessionId";
    public static final String studentSessionId = "studentSessionId";
    public static final String prevHomeworkCount = "prevHomeworkCount";
}
