package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fees, payment, income and expense (endpoints.md §2.6, §2.15).
 * "fee_structures": class_section_id, session_id, months [{payment_for, amount}] (in session order).
 * "fee_payments": student_id, session_id, months [payment_for], paid_amt, submission_date,
 * receipt_no, current_balance. A month is paid when a payment names it.
 * "payment_orders": an attempted payment (student_id, session_id, months, amount, status).
 * "fee_remarks": student_id, remarks, mobile_no, user_id, created_date.
 * "incomes": school_id, session_id, income_head, amount, date; "expenses": school_id, session_id,
 * expense_head, amount, expense_date, created_date. Their seed rows are dated relative to today
 * (as the seeded attendance is): "days_ago" gives the date, and an expense's seeded created_date
 * is the time of that day.
 * The payment gateway is billing, so its page here is a stand-in that answers unpaid: it calls
 * the app's bridge UDTeApp.result(402, ...). Only a test may set "payment_gateway".answer_paid,
 * and then the page records the payment and answers 200.
 */
final class FeeApi {

    /** The JSON endpoints, and the stand-in payment page at /payment/{order id}. */
    static void register(Api api, HttpServer server, Store store) {
        api.get("user_fee_payment", FeeApi::studentFees);
        api.get("UserFeePayment/getPaymentUrl", FeeApi::paymentUrl);
        api.get("feeCollections/getConfigMonth", r -> Api.ok(new JSONArray(months(r, r.school().getInt("id")).keySet()), "OK"));
        api.get("feeCollections/feePaidUnpaidReport", FeeApi::classReport);
        api.post("feeCollections/addUserRemarks", FeeApi::addRemark);
        api.get("feeCollections/getUserRemarks", FeeApi::remarks);
        api.get("v1/fees", FeeApi::schoolFees);
        api.get("v1/income/ceo_income", FeeApi::income);
        api.get("v1/Expense/listV2", FeeApi::expenses);
        server.createContext("/payment/", ex -> page(ex, store));
    }

    /** GET student_session_id: the child's months with what is due and paid, totals and receipts. */
    static JSONObject studentFees(Req r) throws JSONException {
        JSONObject st = r.store().find("students", r.intParam("student_session_id", 0));
        if (st == null) return Api.fail("Student not found");
        int session = r.sessionId();
        Map<String, Integer> due = fees(r.store(), st, session);
        List<String> paid = paidMonths(r.store(), st.getInt("id"), session);
        JSONArray rows = new JSONArray();
        double totalPaid = 0, unpaid = 0;
        for (Map.Entry<String, Integer> m : due.entrySet()) {
            boolean isPaid = paid.contains(m.getKey());
            totalPaid += isPaid ? m.getValue() : 0;
            unpaid += isPaid ? 0 : m.getValue();
            rows.put(Api.json("payment_for", m.getKey(), "payable_amt", m.getValue(), "fine_amt", 0,
                    "paid_amt", isPaid ? m.getValue() : 0, "effective_total", isPaid ? 0 : m.getValue()));
        }
        JSONArray receipts = new JSONArray();
        for (JSONObject p : ApprovalApi.page(r, payments(r.store(), st.getInt("id"), session))) {
            receipts.put(Api.json("submission_date", p.getString("submission_date"), "paid_amt", p.get("paid_amt"),
                    "receipt_no", p.getString("receipt_no"), "current_balance", p.get("current_balance"),
                    "payment_for", String.join(",", strings(p.getJSONArray("months"))), "receipt_url", ""));
        }
        return Api.ok(Api.json("total_balance", unpaid, "total_paid", totalPaid, "total_unpaid", unpaid,
                "sessions", sessionName(r, session), "school_payment_status", 1, "school_payment_url", "",
                "is_balance_column", 1, "total_fees_str", rows, "payment_amt", receipts), "OK");
    }

    /**
     * GET student_session_id, user_id, total_amount, select_month (payment_for labels): an order for
     * unpaid months whose sum is total_amount, answered with the URL of its payment page.
     */
    static JSONObject paymentUrl(Req r) throws JSONException {
        JSONObject st = r.store().find("students", r.intParam("student_session_id", 0));
        if (st == null) return Api.fail("Student not found");
        int session = r.sessionId(), total = 0;
        Map<String, Integer> due = fees(r.store(), st, session);
        List<String> months = Arrays.asList(r.param("select_month").split(","));
        for (String m : months) {
            if (!due.containsKey(m) || paidMonths(r.store(), st.getInt("id"), session).contains(m)) return Api.fail("No fee due for " + m);
            total += due.get(m);
        }
        if (total != r.intParam("total_amount", -1)) return Api.fail("The amount does not match the fees selected");
        JSONObject order = r.store().insert("payment_orders", Api.json("student_id", st.getInt("id"), "session_id", session,
                "user_id", r.intParam("user_id", 0), "months", new JSONArray(months), "amount", total, "status", "unpaid"));
        return Api.ok(r.url("payment/" + order.getInt("id")), "OK");
    }

    /**
     * The stand-in gateway page: answers unpaid (402) unless a test set answer_paid; then it records
     * the order as a payment (once) and answers 200.
     */
    static void page(HttpExchange ex, Store store) throws IOException {
        String script;
        synchronized (store) {
            String[] parts = ex.getRequestURI().getPath().split("/");
            JSONObject order = store.find("payment_orders", Req.toInt(parts[parts.length - 1], 0));
            if (order == null) {
                script = "UDTeApp.result(404, 'Payment order not found');";
            } else if (!store.object("payment_gateway").optBoolean("answer_paid")) {
                script = "UDTeApp.result(402, 'Payment of Rs " + order.opt("amount") + " not completed: this stand-in gateway takes no payments.');";
            } else {
                if (!order.optString("status").equals("paid")) record(store, order);
                script = "UDTeApp.result(200, 'Payment successful');";
            }
        }
        byte[] out = ("<!DOCTYPE html><html><head><title>Payment</title></head><body><h3>Payment gateway (stand-in)</h3>"
                + "<script>" + script + "</script></body></html>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static void record(Store store, JSONObject order) {
        try {
            order.put("status", "paid");
            JSONObject st = store.find("students", order.getInt("student_id"));
            int session = order.getInt("session_id");
            int due = 0;
            for (Map.Entry<String, Integer> m : fees(store, st, session).entrySet()) {
                if (!paidMonths(store, st.getInt("id"), session).contains(m.getKey())) due += m.getValue();
            }
            store.insert("fee_payments", Api.json("student_id", st.getInt("id"), "session_id", session, "months", order.getJSONArray("months"),
                    "paid_amt", order.getInt("amount"), "submission_date", LocalDate.now().toString(),
                    "receipt_no", "RCPT-" + order.getInt("id"), "current_balance", due - order.getInt("amount"),
                    "created_date", LocalDateTime.now().format(ApprovalApi.STAMP)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** GET class_section_id, months ("" for all): per student of the class, due, paid and balance. */
    static JSONObject classReport(Req r) throws JSONException {
        int cls = r.intParam("class_section_id", 0), session = r.sessionId();
        String month = r.param("months");
        JSONArray out = new JSONArray();
        for (JSONObject st : r.store().select("students", s -> s.optInt("class_section_id") == cls)) {
            List<String> paid = paidMonths(r.store(), st.getInt("id"), session);
            int total = 0, paidAmt = 0;
            for (Map.Entry<String, Integer> m : fees(r.store(), st, session).entrySet()) {
                if (!month.isEmpty() && !m.getKey().equals(month)) continue;
                total += m.getValue();
                paidAmt += paid.contains(m.getKey()) ? m.getValue() : 0;
            }
            out.put(Api.json("roll_no", st.getString("roll_no"), "student_session_id", String.valueOf(st.getInt("id")),
                    "pay_mon", month.isEmpty() ? "All" : month, "student_name", st.getString("first_name") + " " + st.getString("last_name"),
                    "father_name", st.getString("father_name"), "m_mobile_no", "", "f_mobile_no", st.getString("mobile_no"),
                    "paid", paidAmt, "total_amount", total, "balance", total - paidAmt));
        }
        return Api.ok(out, "OK");
    }

    /** Form student_session_id, mobile_no, remarks, user_id: stored for getUserRemarks. */
    static JSONObject addRemark(Req r) throws JSONException {
        JSONObject st = r.store().find("students", r.intParam("student_session_id", 0));
        if (st == null) return Api.fail("Student not found");
        if (r.param("remarks").isBlank()) return Api.fail("Enter a remark");
        r.store().insert("fee_remarks", Api.json("student_id", st.getInt("id"), "remarks", r.param("remarks").trim(),
                "mobile_no", r.param("mobile_no"), "user_id", r.intParam("user_id", 0), "created_date", LocalDateTime.now().format(ApprovalApi.STAMP)));
        return Api.ok(null, "Remark added successfully");
    }

    /** GET student_session_id: the student's fee remarks, newest first. */
    static JSONObject remarks(Req r) throws JSONException {
        int id = r.intParam("student_session_id", 0);
        JSONArray out = new JSONArray();
        for (JSONObject m : ApprovalApi.page(r, r.store().select("fee_remarks", m -> m.optInt("student_id") == id))) {
            out.put(Api.json("remarks", m.getString("remarks"), "date", m.getString("created_date")));
        }
        return Api.ok(out, "OK");
    }

    /** GET: the school's fees of the session by month: collected ("amount") and expected, with totals. */
    static JSONObject schoolFees(Req r) throws JSONException {
        int school = r.school().getInt("id"), session = r.sessionId();
        Map<String, int[]> byMonth = new LinkedHashMap<>();
        for (String m : months(r, school).keySet()) byMonth.put(m, new int[2]);
        for (JSONObject st : r.store().select("students", s -> s.optInt("school_id") == school)) {
            List<String> paid = paidMonths(r.store(), st.getInt("id"), session);
            for (Map.Entry<String, Integer> m : fees(r.store(), st, session).entrySet()) {
                int[] sums = byMonth.computeIfAbsent(m.getKey(), k -> new int[2]);
                sums[0] += paid.contains(m.getKey()) ? m.getValue() : 0;
                sums[1] += m.getValue();
            }
        }
        JSONArray rows = new JSONArray();
        int collected = 0, expected = 0;
        for (Map.Entry<String, int[]> m : byMonth.entrySet()) {
            rows.put(Api.json("month", m.getKey(), "amount", m.getValue()[0], "expected_amount", m.getValue()[1]));
            collected += m.getValue()[0];
            expected += m.getValue()[1];
        }
        return Api.ok(Api.json("session", sessionName(r, session), "total_collected", collected, "total_expected", expected,
                "fee_lists", rows), "OK");
    }

    /** GET type 1 [month_id 1-12, none or 0 all] or type 2 date: the school's income by head and month, or of the date. */
    static JSONObject income(Req r) throws JSONException {
        seedDates(r.store());
        int school = r.school().getInt("id"), session = r.sessionId(), type = r.intParam("type", 1), month = r.intParam("month_id", 0);
        Map<String, JSONObject> grouped = new LinkedHashMap<>();
        for (JSONObject in : r.store().select("incomes", i -> i.optInt("school_id") == school && i.optInt("session_id") == session)) {
            LocalDate date = LocalDate.parse(in.getString("date"));
            if (type == 2 ? !date.toString().equals(r.param("date")) : month > 0 && date.getMonthValue() != month) continue;
            String label = type == 2 ? date.toString() : date.getMonth().getDisplayName(java.time.format.TextStyle.FULL, java.util.Locale.ENGLISH);
            JSONObject row = grouped.computeIfAbsent(in.getString("income_head") + "|" + label,
                    k -> Api.json("income_head", in.optString("income_head"), "month", label, "amount", 0));
            row.put("amount", row.getInt("amount") + in.getInt("amount"));
        }
        return Api.ok(Api.json("session", sessionName(r, session), "income_lists", new JSONArray(grouped.values())), "OK");
    }

    /** GET date ("" for all), last_sync_date, limit: the school's expenses of the session, newest first. */
    static JSONObject expenses(Req r) throws JSONException {
        seedDates(r.store());
        int school = r.school().getInt("id"), session = r.sessionId();
        String date = r.param("date");
        List<JSONObject> rows = r.store().select("expenses", e -> e.optInt("school_id") == school && e.optInt("session_id") == session
                && (date.isEmpty() || e.optString("expense_date").equals(date)));
        JSONArray out = new JSONArray();
        for (JSONObject e : ApprovalApi.page(r, rows)) {
            out.put(Api.json("expense_head", e.getString("expense_head"), "amount", e.getInt("amount"),
                    "expense_date", e.getString("expense_date"), "created_date", e.getString("created_date")));
        }
        return Api.ok(Api.json("session", sessionName(r, session), "no_of_pages", ApprovalApi.pages(rows.size(), r), "lists", out), "OK");
    }

    /** Seed rows' "days_ago" becomes an income's date, an expense's expense_date and its created_date's day. */
    private static void seedDates(Store s) throws JSONException {
        for (JSONObject in : s.select("incomes", i -> i.has("days_ago"))) {
            in.put("date", LocalDate.now().minusDays(in.getInt("days_ago")).toString()).remove("days_ago");
        }
        for (JSONObject e : s.select("expenses", e -> e.has("days_ago"))) {
            String day = LocalDate.now().minusDays(e.getInt("days_ago")).toString();
            e.put("expense_date", day).put("created_date", day + " " + e.getString("created_date")).remove("days_ago");
        }
    }

    /** The student's fee per month of the session (its class's structure), in session order. */
    private static Map<String, Integer> fees(Store s, JSONObject st, int session) {
        Map<String, Integer> out = new LinkedHashMap<>();
        for (JSONObject f : s.select("fee_structures", f -> f.optInt("class_section_id") == st.optInt("class_section_id") && f.optInt("session_id") == session)) {
            JSONArray months = f.optJSONArray("months");
            for (int i = 0; i < months.length(); i++) out.put(months.optJSONObject(i).optString("payment_for"), months.optJSONObject(i).optInt("amount"));
        }
        return out;
    }

    /** Month labels of the school's fee structures in the session, with each one's first amount. */
    private static Map<String, Integer> months(Req r, int school) {
        Map<String, Integer> out = new LinkedHashMap<>();
        for (JSONObject st : r.store().select("students", s -> s.optInt("school_id") == school)) {
            fees(r.store(), st, r.sessionId()).forEach(out::putIfAbsent);
        }
        return out;
    }

    private static List<JSONObject> payments(Store s, int studentId, int session) {
        return s.select("fee_payments", p -> p.optInt("student_id") == studentId && p.optInt("session_id") == session);
    }

    private static List<String> paidMonths(Store s, int studentId, int session) {
        List<String> out = new ArrayList<>();
        for (JSONObject p : payments(s, studentId, session)) out.addAll(strings(p.optJSONArray("months")));
        return out;
    }

    private static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optString(i));
        return out;
    }

    private static String sessionName(Req r, int session) {
        JSONObject s = r.store().find("sessions", session);
        return s == null ? "" : s.optString("name");
    }
}
