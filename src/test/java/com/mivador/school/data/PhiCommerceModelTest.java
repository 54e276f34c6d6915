/*
 * Checks how Gson maps PhiCommerceModel's nested Request and Response. Request fields serialize
 * under their own names, and a reply fills the response fields, with secureHash read as a boolean.
 */
package com.mivador.school.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;

public class PhiCommerceModelTest {

    @Test
    public void requestWritesFieldNamesAndResponseReadsBooleanHash() {
        PhiCommerceModel.Request request = new PhiCommerceModel.Request();
        request.merchantTxnNo = "T1";
        request.customerEmailID = "a@b.in";
        // Serializing to a tree lets the test read keys by name without depending on field order.
        JsonObject json = new Gson().toJsonTree(request).getAsJsonObject();
        assertEquals("T1", json.get("merchantTxnNo").getAsString());
        assertEquals("a@b.in", json.get("customerEmailID").getAsString());

        // secureHash arrives as JSON true, not as a string, and must still parse.
        PhiCommerceModel.Response response = new Gson().fromJson("{\"responseCode\":\"R1000\",\"tranCtx\":\"c1\","
                + "\"redirectURI\":\"https://pay.test/\",\"respDescription\":\"ok\",\"secureHash\":true}",
                PhiCommerceModel.Response.class);
        assertEquals("R1000", response.responseCode);
        assertEquals("c1", response.tranCtx);
        assertEquals("https://pay.test/", response.redirectURI);
        assertTrue(response.secureHash);
    }
}
