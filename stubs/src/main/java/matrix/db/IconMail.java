/* Stand-in for the ENOVIA API (written from the library's callers; 3DSpace provides the real class). */
package matrix.db;

import java.util.LinkedHashMap;
import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;
import standin.EnoviaDatabase;

/** Sending stores the mail in the stand-in's database, where tests read it. */
public class IconMail {
    private final Map<String, String> mail = new LinkedHashMap<>();

    public void create(Context context) {
        mail.clear();
    }

    public void setToList(StringList toList) {
        mail.put("to", String.join(",", toList));
    }

    public void setCcList(StringList ccList) {
        mail.put("cc", String.join(",", ccList));
    }

    public void setBccList(StringList bccList) {
        mail.put("bcc", String.join(",", bccList));
    }

    public void setMessage(String message) {
        mail.put("message", message);
    }

    public void send(Context context, String subject) throws MatrixException {
        mail.put("from", context.getUser());
        mail.put("subject", subject);
        EnoviaDatabase.get().sendMail(new LinkedHashMap<>(mail));
    }
}
