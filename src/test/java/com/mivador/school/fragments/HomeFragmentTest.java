/*
 * Launches NewDashboard under Robolectric and checks what its HomeFragment shows from saved
 * preferences and server replies. Each test seeds the "school" preferences and per-path replies
 * before launch. It then drives the main looper until callbacks land, since Retrofit posts them
 * there. Replies come from a map keyed by request path, so a test answers only the paths it cares
 * about.
 */
package com.mivador.school.fragments;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivador.school.AttendenceActivity;
import com.mivador.school.DownloadActivity;
import com.mivador.school.ExamNameActivity;
import com.mivador.school.HomeworkActivity;
import com.mivador.school.R;
import com.mivador.school.TimeTableActivity;
import com.mivador.school.students.NewDashboard;
import com.mivador.school.students.NotificationList;
import com.mivador.school.students.StudentFeesActivity;
import com.mivador.school.students.StudentProfileDetailsNew;
import com.mivador.school.utils.Constants;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

/** Runs HomeFragment's jobs from NewDashboard's launch, MockWebServer standing in for the school's server. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh server and port.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Concurrent because the dispatcher reads it on server threads while the test writes it.
     */
    private final Map<String, MockResponse> answers = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Any path without an answer gets a 404, so calls a test ignores fail without
                // blocking it.
                return answers.getOrDefault(request.getPath(), new MockResponse().setResponseCode(404));
            }
        });
        server.start();
        // ApiClient reads this static field each time it builds a client, so it must be set before
        // launch. server.url("/") ends with the slash that a Retrofit base URL needs.
        Constants.schoolUrl = server.url("/").toString();
        // The dashboard's name and class lines come from these four keys.
        save("firstname", "Asha");
        save("lastname", "Rao");
        save(Constants.className, "5");
        save("section", "B");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static void save(String key, String value) {
        // commit() writes synchronously, so the value is in place before the next launch or resume
        // reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("school", Context.MODE_PRIVATE)
                .edit().putString(key, value).commit();
    }

    private static ActivityController<NewDashboard> launch() {
        // setup() takes the activity through create, start, resume and visible, so the fragment's
        // views exist when this returns.
        return Robolectric.buildActivity(NewDashboard.class).setup();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper, where callbacks arrive, until the condition holds or 5 s pass. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 500 rounds of idling plus a 10 ms sleep. On timeout it returns quietly and
        // leaves the next assertion to fail.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The next request to path within 2 s, or null. */
    private RecordedRequest request(String path) throws InterruptedException {
        // Runs up to 200 polls of 10 ms each; idling first lets queued main-thread work send its
        // request.
        for (int i = 0; i < 200; i++) {
            shadowOf(getMainLooper()).idle();
            RecordedRequest request = server.takeRequest(10, TimeUnit.MILLISECONDS);
            // Requests to other paths are taken off the queue and dropped, so a later call will
            // not see them.
            if (request != null && path.equals(request.getPath())) return request;
        }
        return null;
    }

    @Test
    public void launchShowsSavedStudentAgainOnResume() {
        ActivityController<NewDashboard> controller = launch();
        assertEquals("Asha Rao", text(controller.get(), R.id.tvStudentName));
        assertEquals("Class: 5 - B", text(controller.get(), R.id.tvStudentDetails));

        save("firstname", "Meera");
        // The name updates without a relaunch, so the fragment rereads preferences on resume, not
        // only at creation.
        controller.pause().resume();
        assertEquals("Meera Rao", text(controller.get(), R.id.tvStudentName));
    }

    @Test
    public void eachButtonOpensItsScreen() {
        NewDashboard activity = launch().get();
        // ids and screens pair by index, and several views share a screen: the profile image and
        // the name both open the profile, and both homework buttons open homework.
        int[] ids = {R.id.imgUserProfile, R.id.tvStudentName, R.id.imgBellIcon, R.id.btnHomeworkDue,
                R.id.btnQuickHomework, R.id.btnUpcomingExams, R.id.btnQuickExams, R.id.btnQuickFees,
                R.id.btnQuickTimetable, R.id.btnAttendance, R.id.btnDownloadSection};
        Class<?>[] screens = {StudentProfileDetailsNew.class, StudentProfileDetailsNew.class, NotificationList.class,
                HomeworkActivity.class, HomeworkActivity.class, ExamNameActivity.class, ExamNameActivity.class,
                StudentFeesActivity.class, TimeTableActivity.class, AttendenceActivity.class, DownloadActivity.class};
        for (int i = 0; i < ids.length; i++) {
            // getNextStartedActivity removes the intent it returns, so each pass checks only the
            // click just made.
            activity.findViewById(ids[i]).performClick();
            assertEquals(screens[i].getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void drawerButtonOpensThenClosesTheDrawer() {
        NewDashboard activity = launch().get();
        activity.findViewById(R.id.drawer_indicator).performClick();
        settle(activity);
        // isDrawerOpen turns true only after the opening animation finishes, which settle drives.
        assertTrue(activity.drawer.isDrawerOpen(Gravity.START));

        activity.findViewById(R.id.drawer_indicator).performClick();
        settle(activity);
        // isDrawerVisible turns false only once the drawer has slid fully away, which isDrawerOpen
        // turning false would not show.
        assertFalse(activity.drawer.isDrawerVisible(Gravity.START));
    }

    /** Robolectric never draws, so the drawer's animation advances only when the test draws. */
    private static void settle(Activity activity) {
        // Ten rounds move the clock one second in total, drawing a 1×1 bitmap in each round.
        for (int i = 0; i < 10; i++) {
            activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static String fee(String name, String code, LocalDate due, String more) {
        // Writes one fee row with single quotes, which the caller swaps for double quotes.
        // LocalDate prints as yyyy-MM-dd, the form due_date uses.
        return "{'name':'" + name + "','code':'" + code + "','due_date':'" + due + "'," + more + "}";
    }

    @Test
    public void feeDueFollowsTheRules() throws Exception {
        save(Constants.studentSessionId, "41");
        LocalDate past = LocalDate.now().minusDays(3);
        // Expected total: 650 April tuition, 325 overdue exam, 300 library, 250 lab after 200 paid
        // and 50 discount, 300 sports and 700 annual, which sums to 2,525. June tuition and the
        // bus fee add nothing.
        String fees = String.join(",",
                fee("Tuition Fee", "Apr Fee", past, "'fare_applied':50"), // 50 + 600
                fee("Tuition Fee", "Jun Fee", past, "'fare_applied':50"), // month not listed
                fee("Bus Fee", "BUS", LocalDate.now().plusDays(3), "'amount':1000"), // not yet due
                fee("Exam Fee", "EXAM", past, "'amount':300,'fine_amount':25"), // overdue: 300 + 25
                fee("Library Fee", "LIB", LocalDate.now(), "'amount':300,'fine_amount':25"), // due today: 300, no fine
                fee("Lab Fee", "LAB", past, "'amount':500,'amount_detail':"
                        + "'{\\'1\\':{\\'amount\\':200,\\'amount_discount\\':50,\\'amount_fine\\':0}}'"), // 500 - 250
                fee("Sports Fee", "SPORTS", past, "'amount':400,'assigned_discount':'100'"), // 400 - 100
                fee("Annual Fee", "ANNUAL", past, "'amount':700,'assigned_discount':'100'")); // no discount
        // The quote swap also turns the escaped quotes in amount_detail into \" escapes, so that
        // field arrives as a JSON string holding an object.
        answers.put("/fees", new MockResponse().setBody(("{'fees_data':[" + fees + "],'miscellaneous_fees':"
                + "[{'m_f_fare':'600','concatenated_miscellaneous_months':'Apr, May'}]}").replace('\'', '"')));

        NewDashboard activity = launch().get();
        waitFor(() -> !text(activity, R.id.feeDueTv).isEmpty());
        // Shown with the rupee sign and a thousands comma.
        assertEquals("₹ 2,525", text(activity, R.id.feeDueTv));
    }

    @Test
    public void feeDueIsZeroWithoutSessionOrOnServerError() throws Exception {
        // With no saved student session id the text is already ₹ 0 right after launch, with no
        // wait.
        assertEquals("₹ 0", text(launch().get(), R.id.feeDueTv));

        save(Constants.studentSessionId, "41");
        // A 500 reply must also leave the total at ₹ 0, not blank.
        answers.put("/fees", new MockResponse().setResponseCode(500));
        NewDashboard activity = launch().get();
        waitFor(() -> !text(activity, R.id.feeDueTv).isEmpty());
        assertEquals("₹ 0", text(activity, R.id.feeDueTv));
        // This single /fees request comes from the second launch, and request() consumes it.
        assertNotNull(request("/fees"));
        assertNull(request("/fees")); // the launch without a session asked for none
    }

    @Test
    @Config(qualifiers = "ar-rEG") // a locale with non-Latin digits
    public void attendanceCountsThisMonth() throws Exception {
        save(Constants.studentSessionId, "41");
        // withDayOfMonth(2) always gives a valid date, placing these records in the current month.
        String day = LocalDate.now().withDayOfMonth(2).toString();
        // This record, dated last month, must not be counted.
        StringBuilder records = new StringBuilder("{'date':'" + LocalDate.now().minusMonths(1) + "','attendence_type_id':'1'}");
        // Six records this month give 4 Present and 1 Absent, so one of these types counts as
        // neither.
        for (String type : new String[]{"1", "2", "3", "6", "4", "5"}) {
            records.append(",{'date':'").append(day).append("','attendence_type_id':'").append(type).append("'}");
        }
        // The one-second header delay keeps the reply pending, so the first Loading... text can be
        // checked.
        answers.put("/attendance", new MockResponse().setHeadersDelay(1, TimeUnit.SECONDS)
                .setBody(("{'student_attendence':[" + records + "]}").replace('\'', '"')));

        NewDashboard activity = launch().get();
        assertEquals("Loading...", text(activity, R.id.tvPresent));
        waitFor(() -> !text(activity, R.id.tvPresent).startsWith("Loading"));
        // Under the Arabic locale the counts must still use Latin digits.
        assertEquals("4 Present", text(activity, R.id.tvPresent));
        assertEquals("1 Absent", text(activity, R.id.tvAbsent));
        // 80 is 4 present out of the 5 counted records, as a percentage.
        assertEquals(80, ((ProgressBar) activity.findViewById(R.id.attendanceProgressBar)).getProgress());
        // The month name, by contrast, follows the device locale.
        assertEquals("Attendance (" + new SimpleDateFormat("MMMM", Locale.getDefault()).format(new Date()) + ")",
                text(activity, R.id.tvAttendanceLabel));
    }

    @Test
    public void attendanceFailureShowsError() throws Exception {
        save(Constants.studentSessionId, "41");
        // Covers a dropped connection, which reaches Retrofit's onFailure, and a 500 reply, which
        // arrives as an unsuccessful response. Both must show Error.
        for (MockResponse answer : new MockResponse[]{new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START),
                new MockResponse().setResponseCode(500)}) {
            answers.put("/attendance", answer);
            NewDashboard activity = launch().get();
            waitFor(() -> !text(activity, R.id.tvPresent).startsWith("Loading"));
            assertEquals("Error", text(activity, R.id.tvPresent));
            assertEquals("Error", text(activity, R.id.tvAbsent));
        }
    }

    @Test
    public void homeworkRequestCarriesSavedClassSectionAndSession() throws Exception {
        save("classId", "7");
        save("sectionId", "3");
        save(Constants.sessionId, "12");
        launch();
        // Fields are form-encoded in the order ApiSet declares them, taken from the classId,
        // sectionId and sessionId keys.
        assertEquals("class_id=7&section_id=3&session_id=12", request("/homework").getBody().readUtf8());
    }

    @Test
    public void profilePictureLoadsFromSchoolUrl() throws Exception {
        // Picasso sets itself up through this content provider, which Robolectric creates only
        // when asked.
        Robolectric.setupContentProvider(PicassoProvider.class);
        save("image", "uploads/asha.png");
        launch();
        // The saved relative path is appended to schoolUrl, so the image fetch reaches the mock
        // server.
        assertNotNull(request("/uploads/asha.png"));
    }
}
