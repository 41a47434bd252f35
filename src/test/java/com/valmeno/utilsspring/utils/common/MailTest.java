/*
 * Builds a mail from the MailNotification page for a new part, sends it, and checks the newest
 * entry in the mail list of EnoviaDatabase. The title "Nuts & <Bolts>" reaches the message as
 * given, without escaping. A page name that does not exist makes buildFromPage throw
 * MatrixException.
 */
package com.valmeno.utilsspring.utils.common;

import com.valmeno.utilsspring.SeedUserRequest;
import com.valmeno.utilsspring.utils.services.ContextProducer;
import com.matrixone.apps.domain.DomainObject;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import standin.EnoviaDatabase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(SeedUserRequest.class)
class MailTest {
    @Autowired
    ContextProducer contextProducer;

    Context context;

    @BeforeEach
    void bind() {
        context = contextProducer.getContext();
    }

    @Test
    void buildsAMailFromThePageWithTheObjectsValuesAndSendsIt() throws Exception {
        String name = "test-6-" + UUID.randomUUID();
        // The Title is set when the part is created, so the page can read it into the message.
        String part = MQL.exec(context, "add bus Part $1 A policy $2 Title $3", name, "Development Part", "Nuts & <Bolts>");
        try {
            // The finally block deletes the part even if building or sending fails.
            Mail.buildFromPage(context, "MailNotification", part).send();
        } finally {
            DomainObject.newInstance(context, part).deleteObject(context);
        }

        // Only the last mail is checked; the page fills from, to, cc, bcc, subject and message
        // with the part's values.
        List<Map<String, String>> mails = EnoviaDatabase.get().mails();
        assertEquals(Map.of("from", "user", "to", "user", "cc", "admin", "bcc", "Guest", "subject", "Part " + name + " changed",
                "message", "Part " + name + " (Nuts & <Bolts>) is now Preliminary."), mails.get(mails.size() - 1));
        assertThrows(MatrixException.class, () -> Mail.buildFromPage(context, "No Page 6", part));
    }
}
