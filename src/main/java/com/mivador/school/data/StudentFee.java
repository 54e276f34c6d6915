/*
 * One fee row from the fees reply. Gson sets each field from its snake_case key; when a key is
 * absent, numbers stay 0 and strings stay null.
 */
package com.mivador.school.data;

import com.google.gson.annotations.SerializedName;

public class StudentFee {

    @SerializedName("name")
    private String name;

    @SerializedName("code")
    private String code;

    /** "yyyy-MM-dd" */
    @SerializedName("due_date")
    private String dueDate;

    /**
     * An int, unlike amount. In the fee test the tuition rows carry only this field, 50 each.
     */
    @SerializedName("fare_applied")
    private int fareApplied;

    @SerializedName("amount")
    private double amount;

    @SerializedName("fine_amount")
    private double fineAmount;

    /** A JSON object of payments, each with amount, amount_discount and amount_fine; "0" or empty when none. */
    @SerializedName("amount_detail")
    private String amountDetail;

    /**
     * A string amount, such as "100" in the fee test, where it lowers one fee by 100 but leaves
     * another at its full amount.
     */
    @SerializedName("assigned_discount")
    private String assigned_discount;

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getDueDate() {
        return dueDate;
    }

    public int getFareApplied() {
        return fareApplied;
    }

    public double getAmount() {
        return amount;
    }

    public double getFineAmount() {
        return fineAmount;
    }

    public String getAmountDetail() {
        return amountDetail;
    }

    public String getAssigned_discount() {
        return assigned_discount;
    }
}
