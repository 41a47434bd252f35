/* Stand-in for the ENOVIA API (written from the library's callers; 3DSpace provides the real class). */
package matrix.db;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Deque;

/** A signed-in user with a role, a language, a transaction depth and a stack of pushed users. */
public class Context implements Serializable {
    private String user;
    private String role = "";
    private final Session session = new Session();
    private final Deque<String> pushedUsers = new ArrayDeque<>();
    private int transactionDepth;
    private transient Object snapshot;

    public Context(String user) {
        this.user = user;
    }

    public String getUser() {
        return user;
    }

    public String getRole() {
        return role;
    }

    public void resetRole(String role) {
        this.role = role;
    }

    public Session getSession() {
        return session;
    }

    /** Used by ContextUtil: acts as another user until pop. */
    public void push(String otherUser) {
        pushedUsers.push(user);
        user = otherUser;
    }

    public void pop() {
        user = pushedUsers.pop();
    }

    public int getTransactionDepth() {
        return transactionDepth;
    }

    public void setTransactionDepth(int transactionDepth) {
        this.transactionDepth = transactionDepth;
    }

    public Object getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(Object snapshot) {
        this.snapshot = snapshot;
    }

    public static class Session implements Serializable {
        public String getLanguage() {
            return "en";
        }
    }
}
