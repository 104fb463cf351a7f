/*
 * Sends four requests to one terminal in turn (payment sale, manage init, local totals report,
 * then batch close) and prints what comes back. Each request goes through run, which builds a
 * fresh PosLink with only that request set, so no state carries from one call to the next. The
 * caller then reads the matching response field from the returned PosLink, and show prints that
 * response's filled-in public fields by reflection.
 */
package host;

import com.pax.poslink.BatchRequest;
import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.PaymentRequest;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.ReportRequest;

import java.lang.reflect.Field;

/**
 * The terminal SDK as a library: one request of each kind (payment, manage, batch, report) to a
 * terminal, printing the response fields.
 * <pre>PosLinkExample HOST PORT COMMTYPE</pre>
 */
public class PosLinkExample {

    public static void main(String[] args) throws Exception {
        PaymentRequest payment = new PaymentRequest();
        payment.TenderType = payment.ParseTenderType("CREDIT");
        payment.TransType = payment.ParseTransType("SALE");
        payment.Amount = "1234";
        payment.ECRRefNum = "1";
        show(run(args, payment, null, null, null).PaymentResponse);

        ManageRequest manage = new ManageRequest();
        manage.TransType = manage.ParseTransType("INIT");
        show(run(args, null, manage, null, null).ManageResponse);

        ReportRequest report = new ReportRequest();
        report.TransType = report.ParseTransType("LOCALTOTALREPORT");
        report.EDCType = report.ParseEDCType("ALL");
        show(run(args, null, null, null, report).ReportResponse);

        BatchRequest batch = new BatchRequest();
        batch.TransType = batch.ParseTransType("BATCHCLOSE");
        batch.EDCType = batch.ParseEDCType("ALL");
        show(run(args, null, null, batch, null).BatchResponse);
    }

    /** Sends one request over the comm type of args (HOST PORT COMMTYPE) and prints the result. */
    public static PosLink run(String[] args, PaymentRequest payment, ManageRequest manage, BatchRequest batch,
                              ReportRequest report) {
        // args must hold at least three words in HOST PORT COMMTYPE order, or indexing throws.
        CommSetting setting = new CommSetting();
        setting.setType(args[2]);
        setting.setDestIP(args[0]);
        setting.setDestPort(args[1]);
        setting.setTimeOut("30000");
        PosLink poslink = new PosLink();
        poslink.SetCommSetting(setting);
        // The caller passes exactly one non-null request and the other three are set to null, so
        // only the intended request is on this PosLink.
        poslink.PaymentRequest = payment;
        poslink.ManageRequest = manage;
        poslink.BatchRequest = batch;
        poslink.ReportRequest = report;
        // Code and Msg are printed before the response is read, so a failed call still reports why
        // even if its response is empty.
        ProcessTransResult result = poslink.ProcessTrans();
        System.out.println("ProcessTrans: " + result.Code + " " + result.Msg);
        return poslink;
    }

    static void show(Object response) throws IllegalAccessException {
        // A null response prints nothing, not even a header.
        if (response == null) {
            return;
        }
        // getFields returns only public fields, inherited ones included; null or empty-string
        // values are skipped, so only fields the terminal filled are printed.
        for (Field field : response.getClass().getFields()) {
            Object value = field.get(response);
            if (value != null && !"".equals(value)) {
                System.out.println("  " + field.getName() + " = " + value);
            }
        }
    }
}
