/*
 * Builds the student home screen. Once the view exists it binds widgets, wires buttons that start
 * other screens, and fills the name, class and photo from shared preferences. It then sends three
 * Retrofit requests, for homework, fees and attendance. Their callbacks arrive in no fixed order,
 * and each updates only its own widgets. Each callback checks isAdded() before touching views or
 * calling requireContext(), because the fragment may have been detached by the time a reply comes
 * back. The fee callback turns the list of fee items into one outstanding total, and the
 * attendance callback counts this month's records.
 */
package com.mivador.school.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.mivador.school.AttendenceActivity;
import com.mivador.school.DownloadActivity;
import com.mivador.school.ExamNameActivity;
import com.mivador.school.HomeworkActivity;
import com.mivador.school.R;
import com.mivador.school.TimeTableActivity;
import com.mivador.school.api.ApiClient;
import com.mivador.school.api.ApiSet;
import com.mivador.school.data.AttendanceModel;
import com.mivador.school.data.Attendances;
import com.mivador.school.data.FeesModel;
import com.mivador.school.data.HomeworkModel;
import com.mivador.school.data.Miscellaneous;
import com.mivador.school.data.StudentFee;
import com.mivador.school.students.NewDashboard;
import com.mivador.school.students.NotificationList;
import com.mivador.school.students.StudentFeesActivity;
import com.mivador.school.students.StudentProfileDetailsNew;
import com.mivador.school.utils.Constants;
import com.mivador.school.utils.Utility;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONObject;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeFragment extends Fragment {

    // UI Elements
    ImageView imgMivadorLogo, drawer_indicator, imgBellIcon;
    CircleImageView imgUserProfile;
    TextView tvStudentName, tvStudentDetails, feeDueTv, tvAttendanceLabel;
    TextView tvPresent, tvAbsent;

    /**
     * Attendance chart whose progress is the present percentage; it is hidden while a request is
     * loading.
     */
    ProgressBar attendanceProgressBar;
    /**
     * Shown in place of the chart while the attendance request is in flight.
     */
    ProgressBar attendanceLoadingSpinner;

    MaterialCardView btnHomeworkDue, btnUpcomingExams;

    MaterialButton btnQuickHomework, btnQuickExams, btnQuickFees, btnQuickTimetable;
    LinearLayout attendanceCardsLayout;
    MaterialButton btnAttendance, btnDownloadSection;

    /**
     * Retrofit service created in onViewCreated; every fetch method calls through it, so none may
     * run before that assignment.
     */
    ApiSet apiSet;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home_content, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must come before the fetch calls below, which dereference apiSet.
        apiSet = ApiClient.getClient().create(ApiSet.class);

        // Views are looked up before listeners are attached, since setupClickListeners calls
        // methods on these fields.
        initViews(view);
        setupClickListeners();

        decorate();
        
        // Load data
        getHomeworkStatus();
        // Both this call and the one after return early, leaving the widgets as they are, when the
        // student session id preference is empty.
        fetchTotalDue();
        fetchAttendance();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs again on every return to the screen, so name, class and photo pick up preference
        // values changed while another screen was in front; on first display it runs twice.
        decorate();
    }

    private void initViews(View view) {
        imgMivadorLogo = view.findViewById(R.id.imgMivadorLogo);
        drawer_indicator = view.findViewById(R.id.drawer_indicator);
        imgUserProfile = view.findViewById(R.id.imgUserProfile);
        imgBellIcon = view.findViewById(R.id.imgBellIcon);

        tvStudentName = view.findViewById(R.id.tvStudentName);
        tvStudentDetails = view.findViewById(R.id.tvStudentDetails);
        feeDueTv = view.findViewById(R.id.feeDueTv);
        tvAttendanceLabel = view.findViewById(R.id.tvAttendanceLabel);

        attendanceProgressBar = view.findViewById(R.id.attendanceProgressBar);
        attendanceLoadingSpinner = view.findViewById(R.id.attendanceLoadingSpinner);

        tvPresent = view.findViewById(R.id.tvPresent);
        tvAbsent = view.findViewById(R.id.tvAbsent);

        btnHomeworkDue = view.findViewById(R.id.btnHomeworkDue);
        btnUpcomingExams = view.findViewById(R.id.btnUpcomingExams);

        attendanceCardsLayout = view.findViewById(R.id.attendanceCardsLayout);

        btnQuickHomework = view.findViewById(R.id.btnQuickHomework);
        btnQuickExams = view.findViewById(R.id.btnQuickExams);
        btnQuickFees = view.findViewById(R.id.btnQuickFees);
        btnQuickTimetable = view.findViewById(R.id.btnQuickTimetable);

        btnAttendance = view.findViewById(R.id.btnAttendance);
        btnDownloadSection = view.findViewById(R.id.btnDownloadSection);
    }

    /**
     * The profile, bell, homework, exam and quick-access views are used without null checks, so
     * the layout must contain them; only the attendance and download buttons are optional.
     */
    private void setupClickListeners() {
        drawer_indicator.setOnClickListener(v -> {
            // The drawer lives in the host activity, so the tap does nothing when the fragment is
            // hosted elsewhere or the drawer is null.
            if (getActivity() instanceof NewDashboard) {
                NewDashboard activity = (NewDashboard) getActivity();
                if (activity.drawer != null) {
                    // isDrawerVisible is also true while the drawer is only partly open, so a tap
                    // mid-slide closes it.
                    if (activity.drawer.isDrawerVisible(Gravity.START)) {
                        activity.drawer.closeDrawer(Gravity.START);
                    } else {
                        activity.drawer.openDrawer(Gravity.START);
                    }
                }
            }
        });

        // One listener is shared by the photo and the name, so both open the profile screen.
        View.OnClickListener profileListener = v -> {
            startActivity(new Intent(requireContext(), StudentProfileDetailsNew.class));
        };

        imgUserProfile.setOnClickListener(profileListener);
        tvStudentName.setOnClickListener(profileListener);

        View.OnClickListener noticeListener = v -> {
            startActivity(new Intent(requireContext(), NotificationList.class));
        };
        imgBellIcon.setOnClickListener(noticeListener);

        btnHomeworkDue.setOnClickListener(v -> {
            startActivity(new Intent(requireContext(), HomeworkActivity.class));
        });

        btnUpcomingExams.setOnClickListener(v -> {
            startActivity(new Intent(requireContext(), ExamNameActivity.class));
        });

        // Quick Access clicks
        btnQuickHomework.setOnClickListener(v -> {
            startActivity(new Intent(requireContext(), HomeworkActivity.class));
        });

        btnQuickExams.setOnClickListener(v -> {
            startActivity(new Intent(requireContext(), ExamNameActivity.class));
        });

        btnQuickFees.setOnClickListener(v -> {
            startActivity(new Intent(requireContext(), StudentFeesActivity.class));
        });

        btnQuickTimetable.setOnClickListener(v -> {
            startActivity(new Intent(requireContext(), TimeTableActivity.class));
        });

        // findViewById returns null when the layout lacks the id, and the guard keeps that case
        // from throwing.
        if (btnAttendance != null) {
            btnAttendance.setOnClickListener(v -> {
                startActivity(new Intent(requireContext(), AttendenceActivity.class));
            });
        }

        if (btnDownloadSection != null) {
            btnDownloadSection.setOnClickListener(v -> {
                startActivity(new Intent(requireContext(), DownloadActivity.class));
            });
        }
    }

    private void decorate() {
        // Returns while detached, because each requireContext() below would throw.
        if (getContext() == null) return;

        String fullName = Utility.getSharedPreferences(requireContext(), "firstname")
                + " " + Utility.getSharedPreferences(requireContext(), "lastname");

        String classDetails = "Class: " + Utility.getSharedPreferences(requireContext(), Constants.className) + " - "
                + Utility.getSharedPreferences(requireContext(), "section");

        tvStudentName.setText(fullName);
        tvStudentDetails.setText(classDetails);

        // Load Profile Image
        try {
            String imageUrl = Utility.getSharedPreferences(requireContext(), "image");
            // With no stored path the image is left as it is; otherwise the stored path is
            // appended to Constants.schoolUrl.
            if (imageUrl != null && !imageUrl.isEmpty()) {
                Picasso.get()
                        .load(Constants.schoolUrl + imageUrl)
                        .fit()
                        .centerCrop()
                        .placeholder(R.drawable.ic_profile_placeholder)
                        .into(imgUserProfile);
            }
        } catch (Exception e) {
            // A failure here is only logged, so the rest of the header still shows.
            Log.e("HomeFragment", "Error loading profile image", e);
        }
    }

    private void getHomeworkStatus() {
        if (getContext() == null) return;

        // The query comes from the class, section and session ids stored in preferences.
        Call<HomeworkModel> call = apiSet.getHomeworks(
                Utility.getSharedPreferences(requireContext(), "classId"),
                Utility.getSharedPreferences(requireContext(), "sectionId"),
                Utility.getSharedPreferences(requireContext(), Constants.sessionId));

        call.enqueue(new Callback<HomeworkModel>() {
            @Override
            public void onResponse(Call<HomeworkModel> call, Response<HomeworkModel> response) {
                // A null body or a detached fragment ends the callback with no change to the
                // screen.
                if (response.body() != null && isAdded()) {
                    Integer total = response.body().getHomework().size();
                    // The stored count is parsed only when non-empty, since Integer.parseInt("")
                    // would throw NumberFormatException.
                    if (!Objects.equals(Utility.getSharedPreferences(requireContext(), Constants.prevHomeworkCount), "")) {
                        Integer prev = Integer.parseInt(Utility.getSharedPreferences(requireContext(), Constants.prevHomeworkCount));
                    }
                }
            }

            @Override
            public void onFailure(Call<HomeworkModel> call, Throwable t) {
            }
        });
    }

    /**
     * Sums what the student still owes across all fee items due by today and shows it in feeDueTv.
     */
    private void fetchTotalDue() {
        if (getContext() == null) return;

        String studentSessionId = Utility.getSharedPreferences(requireContext(), Constants.studentSessionId);
        String currentSession = Utility.getSharedPreferences(requireContext(), Constants.sessionId);

        // Without a student session id no request is sent and the label reads ₹ 0.
        if (studentSessionId == null || studentSessionId.isEmpty()) {
            feeDueTv.setText("₹ 0");
            return;
        }

        apiSet.getStudentFeeTest(studentSessionId, currentSession).enqueue(new Callback<FeesModel>() {
            @Override
            public void onResponse(Call<FeesModel> call, Response<FeesModel> response) {
                if (response.body() != null && isAdded()) {
                    FeesModel data = response.body();

                    // The rate is the fare of the first miscellaneous entry; 0, whether missing or
                    // unparseable, falls back to 600.
                    double dynamicTuitionRate = getTuitionRateFromMisc(data.getMiscellaneousFees());
                    if (dynamicTuitionRate == 0) dynamicTuitionRate = 600;

                    // Months in which tuition is charged, from the first miscellaneous entry's
                    // comma list, trimmed and uppercased: " apr, May" becomes [APR, MAY].
                    List<String> validCalendarMonths = new ArrayList<>();
                    if (data.getMiscellaneousFees() != null && !data.getMiscellaneousFees().isEmpty()) {
                        String monthStr = data.getMiscellaneousFees().get(0).getConcatenatedMiscellaneousMonths();
                        if (monthStr != null) {
                            String[] monthsArr = monthStr.split(",");
                            for (String m : monthsArr) {
                                validCalendarMonths.add(m.trim().toUpperCase());
                            }
                        }
                    }

                    double calculatedTotalDue = 0.00;

                    List<StudentFee> feesList = data.getFeesData();

                    if (feesList != null) {
                        for (StudentFee fee : feesList) {

                            // Items whose due date is after today are left out of the total
                            // entirely.
                            if (!isFeeCurrentlyDue(fee.getDueDate())) {
                                continue;
                            }

                            // Uppercasing makes the keyword and month checks below
                            // case-insensitive.
                            String name = fee.getName() != null ? fee.getName().toUpperCase() : "";
                            String code = fee.getCode() != null ? fee.getCode().toUpperCase() : "";

                            double amount = 0.00;

                            // For tuition the month is the first space-separated word of the code,
                            // e.g. "apr fees" gives APR. The amount is the applied fare plus the
                            // rate (100 + 600 = 700) only when that month is in the list, and 0
                            // otherwise.
                            if (name.contains("TUITION")) {
                                String feeMonth = code.split(" ")[0];
                                if (validCalendarMonths.contains(feeMonth)) {
                                    int fare = fee.getFareApplied();
                                    amount = fare + dynamicTuitionRate;
                                } else {
                                    amount = 0.00;
                                }
                            } else {
                                amount = fee.getAmount();
                            }

                            // Index 0 is the fee paid, 1 the discount granted and 2 the fine paid,
                            // each summed over all payments.
                            double[] paidDetails = getPaymentDetails(fee.getAmountDetail());
                            double paidFee = paidDetails[0];
                            double paidDisc = paidDetails[1];
                            double paidFine = paidDetails[2];

                            // A fine applies only after the due date has passed, and is dropped
                            // when the amount is 0, such as a tuition month outside the list.
                            double applyFine = 0.00;
                            if (isOverdue(fee.getDueDate())) {
                                applyFine = fee.getFineAmount();
                            }
                            if (amount == 0.00) {
                                applyFine = 0.00;
                            }

                            double feeDue = 0.0;

                            // Once anything has been paid, everything already settled is
                            // subtracted: amount 700 plus fine 50, less paid 600 and discount 50,
                            // leaves 100.
                            if (paidFee > 0) {
                                feeDue = (amount + applyFine) - (paidFee + paidDisc + paidFine);
                            } else {
                                // With nothing paid, the assigned discount is parsed from its text
                                // form and taken off the amount, except for the four fee kinds
                                // named below.
                                double disc = parseDoubleSafe(String.valueOf(fee.getAssigned_discount()));

                                if (name.contains("ANNUAL") || name.contains("ADMISSION") ||
                                        name.contains("BALANCE") || name.contains("MAINTAINCE")) {
                                    disc = 0.00;
                                }

                                // A zero amount leaves feeDue at 0, so neither discount nor fine
                                // makes it negative; 700 − 100 + 0 gives 600.
                                if (amount > 0) {
                                    feeDue = amount - disc + applyFine;
                                }
                            }

                            // Only dues above 1.0 are added, so small remnants and negative
                            // balances (overpayments) never change the total.
                            if (feeDue > 1.0) {
                                calculatedTotalDue += feeDue;
                            }
                        }
                    }

                    // Indian English formatting with no decimals, so 1500.6 shows as 1,501.
                    NumberFormat format = NumberFormat.getInstance(new Locale("en", "IN"));
                    format.setMaximumFractionDigits(0);
                    String formattedDue = format.format(calculatedTotalDue);

                    feeDueTv.setText(requireContext().getString(R.string.fee_due_format, formattedDue));
                } else if (isAdded()) {
                    feeDueTv.setText("₹ 0");
                }
            }

            @Override
            public void onFailure(Call<FeesModel> call, Throwable t) {
                // Network failures also show ₹ 0 rather than an error.
                if (isAdded()) {
                    feeDueTv.setText("₹ 0");
                }
            }
        });
    }

    // --- Helper Methods ---

    private double[] getPaymentDetails(String jsonString) {
        // Sums amount, amount_discount and amount_fine over every entry of a JSON object whose
        // values are payment objects, returning {fee, discount, fine}:
        // {"1":{"amount":500,"amount_discount":50},"2":{"amount":200,"amount_fine":10}} gives
        // {700, 50, 10}.
        double totalFee = 0;
        double totalDisc = 0;
        double totalFine = 0;

        // Null, empty or "0" means nothing paid.
        if (jsonString == null || jsonString.equals("0") || jsonString.isEmpty()) {
            return new double[]{0, 0, 0};
        }

        try {
            JSONObject jObj = new JSONObject(jsonString);
            Iterator<String> keys = jObj.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                // A value that is not an object throws, and the catch then returns whatever was
                // summed before that key.
                JSONObject innerObj = jObj.getJSONObject(key);

                if (innerObj.has("amount")) totalFee += innerObj.getDouble("amount");
                if (innerObj.has("amount_discount")) totalDisc += innerObj.getDouble("amount_discount");
                if (innerObj.has("amount_fine")) totalFine += innerObj.getDouble("amount_fine");
            }
        } catch (Exception e) {
            Log.e("HomeFragment", "Error parsing payment details", e);
        }
        return new double[]{totalFee, totalDisc, totalFine};
    }

    /**
     * Returns 0 for null or the text "null".
     */
    private double parseDoubleSafe(String value) {
        if (value == null || value.equals("null")) return 0.0;
        try {
            // Drops every character but digits and dots, so "₹1,200.50" gives 1200.5 and "-50"
            // gives 50. A string left empty, or one with two dots, makes parseDouble throw, and
            // the result is then 0.
            String clean = value.replaceAll("[^\\d.]", "");
            return Double.parseDouble(clean);
        } catch (Exception e) {
            return 0.0;
        }
    }

    /**
     * Reads only the first entry; a null or empty list gives 0, which the fee callback replaces
     * with 600.
     */
    private double getTuitionRateFromMisc(List<Miscellaneous> miscList) {
        if (miscList != null && !miscList.isEmpty()) {
            try {
                return parseDoubleSafe(miscList.get(0).getMFfare());
            } catch (Exception e) {
                Log.e("HomeFragment", "Error parsing tuition rate", e);
                return 0.0;
            }
        }
        return 0.0;
    }

    /**
     * Counts this month's present and absent records and shows them with a percentage chart.
     */
    private void fetchAttendance() {
        if (getContext() == null) return;

        String studentSessionId = Utility.getSharedPreferences(requireContext(), Constants.studentSessionId);
        // With no student session id the method returns before any loading state is shown.
        if (studentSessionId == null || studentSessionId.isEmpty()) return;

        // Setup dates for current month
        SimpleDateFormat sdfMonthName = new SimpleDateFormat("MMMM", Locale.getDefault());
        SimpleDateFormat sdfYearMonth = new SimpleDateFormat("yyyy-MM", Locale.US);
        Date now = new Date();
        String currentMonthName = sdfMonthName.format(now);
        String currentYearMonth = sdfYearMonth.format(now);

        // Set label month
        if (tvAttendanceLabel != null) {
            tvAttendanceLabel.setText("Attendance (" + currentMonthName + ")");
        }

        // Show loading state
        if (attendanceLoadingSpinner != null) attendanceLoadingSpinner.setVisibility(View.VISIBLE);
        if (attendanceProgressBar != null) attendanceProgressBar.setVisibility(View.INVISIBLE);
        if (tvPresent != null) tvPresent.setText("Loading...");
        if (tvAbsent != null) tvAbsent.setText("Loading...");

        apiSet.getAttendence(studentSessionId).enqueue(new Callback<AttendanceModel>() {
            @Override
            public void onResponse(Call<AttendanceModel> call, Response<AttendanceModel> response) {
                if (response.body() != null && isAdded()) {
                    List<Attendances> attendanceList = response.body().getStudentAttendance();

                    int presentCount = 0;
                    int absentCount = 0;

                    if (attendanceList != null) {
                        for (Attendances data : attendanceList) {
                            String dateStr = data.getDate();
                            // Only records whose date starts with the current year and month
                            // count.
                            if (dateStr != null && dateStr.startsWith(currentYearMonth)) {
                                String typeId = data.getAttendenceTypeId();
                                if (typeId != null) {
                                    // Type ids 1, 2, 3 and 6 count as present and 4 as absent; any
                                    // other id is not counted in either.
                                    switch (typeId) {
                                        case "1":
                                        case "2":
                                        case "3":
                                        case "6":
                                            presentCount++;
                                            break;
                                        case "4":
                                            absentCount++;
                                            break;
                                    }
                                }
                            }
                        }
                    }

                    // Calculate % based on (Present + Absent) days in this month
                    int totalWorkingDays = presentCount + absentCount;
                    int percentage = 0;
                    if (totalWorkingDays > 0) {
                        percentage = Math.round((float) presentCount / totalWorkingDays * 100);
                    }

                    // Hide loading spinner, show chart
                    if (attendanceLoadingSpinner != null) attendanceLoadingSpinner.setVisibility(View.GONE);
                    if (attendanceProgressBar != null) {
                        attendanceProgressBar.setVisibility(View.VISIBLE);
                        attendanceProgressBar.setProgress(percentage);
                    }

                    if (tvPresent != null) tvPresent.setText(presentCount + " Present");
                    if (tvAbsent != null) tvAbsent.setText(absentCount + " Absent");

                } else if (response.body() == null) {
                    onFailure(call, new Exception("HTTP " + response.code()));
                }
            }

            @Override
            public void onFailure(Call<AttendanceModel> call, Throwable t) {
                // On failure or an error status the chart is shown again with whatever progress it
                // held, and both counts read "Error".
                Log.e("HomeFragment", "Failed to load attendance", t);
                // Logging happens first, so errors are still recorded after the fragment has been
                // detached.
                if (!isAdded()) return;
                
                if (attendanceLoadingSpinner != null) attendanceLoadingSpinner.setVisibility(View.GONE);
                if (attendanceProgressBar != null) attendanceProgressBar.setVisibility(View.VISIBLE);
                
                if (tvPresent != null) tvPresent.setText("Error");
                if (tvAbsent != null) tvAbsent.setText("Error");
            }
        });
    }

    /**
     * True when the due date is today or earlier, compared against today's midnight; a missing or
     * unparseable date counts as due. A date of tomorrow gives false.
     */
    private boolean isFeeCurrentlyDue(String dueDateStr) {
        if (dueDateStr == null || dueDateStr.isEmpty()) return true;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date dueDate = sdf.parse(dueDateStr);
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            return !dueDate.after(cal.getTime());
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * True when the due date is before today, so a fee due today is not yet overdue. Missing or
     * unparseable dates are never overdue.
     */
    private boolean isOverdue(String dueDateStr) {
        if (dueDateStr == null || dueDateStr.isEmpty()) return false;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date dueDate = sdf.parse(dueDateStr);
            // Formatting the current time and parsing it back drops the time of day, leaving
            // today's midnight to compare against.
            return sdf.parse(sdf.format(new Date())).after(dueDate);
        } catch (Exception e) {
            return false;
        }
    }
}
