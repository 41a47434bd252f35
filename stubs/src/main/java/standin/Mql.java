/*
 * Stand-in for the ENOVIA API: the MQL interpreter behind MQLCommand, MqlUtil and the seed script.
 * It knows only the commands that the library sends and that a seed needs (see ../shared/enovia-stand-in.md).
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import standin.EnoviaDatabase.Admin;
import standin.EnoviaDatabase.Bus;
import standin.EnoviaDatabase.DatabaseException;
import standin.EnoviaDatabase.Item;

public final class Mql {
    private final List<String> tokens;
    private int position;
    private final String user;

    private Mql(String user, List<String> tokens) {
        this.user = user;
        this.tokens = tokens;
    }

    /** Runs a script: commands end at ';' or a line end, '#' starts a comment. */
    public static void runScript(String user, String script) throws DatabaseException {
        StringBuilder command = new StringBuilder();
        char quote = 0;
        boolean comment = false;
        for (char c : (script + "\n").toCharArray()) {
            if (comment) {
                comment = c != '\n';
                if (comment) {
                    continue;
                }
            }
            // A line end ends a command here as ';' does, so no command can span lines, whereas
            // real MQL reads on until ';'.
            if (quote == 0 && (c == ';' || c == '\n' || c == '#')) {
                comment = c == '#';
                if (!command.toString().trim().isEmpty()) {
                    execute(user, command.toString());
                }
                command.setLength(0);
                continue;
            }
            if (quote != 0 && c == quote) {
                quote = 0;
            } else if (quote == 0 && (c == '"' || c == '\'')) {
                quote = c;
            }
            command.append(c);
        }
    }

    /** Runs one command as the user; $1…$n are replaced by the arguments, each as one token. */
    public static String execute(String user, String command, String... args) throws DatabaseException {
        List<String> tokens = new ArrayList<>();
        StringBuilder token = null;
        char quote = 0;
        for (char c : (command + " ").toCharArray()) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    token.append(c);
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
                token = token == null ? new StringBuilder() : token;
            } else if (Character.isWhitespace(c)) {
                if (token != null) {
                    String text = token.toString();
                    int arg = text.matches("\\$\\d+") ? Integer.parseInt(text.substring(1)) : 0;
                    if (arg > 0 && arg > args.length) {
                        throw new DatabaseException("no value for " + text);
                    }
                    tokens.add(arg > 0 ? args[arg - 1] : text);
                }
                token = null;
            } else {
                token = token == null ? new StringBuilder() : token;
                token.append(c);
            }
        }
        if (tokens.isEmpty()) {
            throw new DatabaseException("empty command");
        }
        return new Mql(user, tokens).run();
    }

    public static String unquote(String value) {
        boolean quoted = value.length() > 1 && (value.startsWith("'") && value.endsWith("'")
                || value.startsWith("\"") && value.endsWith("\""));
        return quoted ? value.substring(1, value.length() - 1) : value;
    }

    private boolean more() {
        return position < tokens.size();
    }

    private String next() throws DatabaseException {
        if (!more()) {
            throw new DatabaseException("unexpected end of command: " + String.join(" ", tokens));
        }
        return tokens.get(position++);
    }

    private boolean accept(String keyword) {
        if (more() && tokens.get(position).equalsIgnoreCase(keyword)) {
            position++;
            return true;
        }
        return false;
    }

    private void expect(String keyword) throws DatabaseException {
        if (!accept(keyword)) {
            throw new DatabaseException(String.format("'%s' expected in: %s", keyword, String.join(" ", tokens)));
        }
    }

    private String run() throws DatabaseException {
        EnoviaDatabase db = EnoviaDatabase.get();
        String verb = next() + " " + (more() ? next() : "");
        switch (verb.toLowerCase()) {
            case "add type": {
                String name = next();
                String parent = accept("derived") ? next() : null;
                db.addType(name, parent, keywordValues("attribute"));
                return "";
            }
            case "add policy": {
                String name = next();
                db.addPolicy(name, keywordValues("state"));
                return "";
            }
            case "add interface": {
                String name = next();
                List<String> parents = keywordValues("derived");
                db.addInterface(name, parents, keywordValues("attribute"));
                return "";
            }
            case "add package": {
                String name = next();
                List<String> members = new ArrayList<>();
                while (accept("member")) {
                    expect("interface");
                    members.add(next());
                }
                db.addPackage(name, members);
                return "";
            }
            case "add person": {
                String name = next();
                List<String> roles = new ArrayList<>();
                while (accept("assign")) {
                    expect("role");
                    roles.add(next());
                }
                db.addPerson(name, roles);
                return "";
            }
            case "add page": {
                String name = next();
                expect("content");
                db.addPage(name, next());
                return "";
            }
            case "add bus":
                return addBus(db);
            case "add connection":
                return addConnection(db);
            case "mod bus": {
                Bus bus = db.object(next());
                expect("add");
                expect("interface");
                db.addInterface(bus, next());
                db.touch(bus);
                return "";
            }
            case "mod connection": {
                Item rel = db.connection(next());
                boolean add = accept("add");
                if (!add) {
                    expect("remove");
                }
                expect("interface");
                if (add) {
                    db.addInterface(rel, next());
                } else {
                    db.removeInterface(rel, next());
                }
                return "";
            }
            case "print type": {
                String name = next();
                expect("select");
                expect("immediatederivative");
                expect("dump");
                return String.join(more() ? next() : ",", db.derivedTypes(name));
            }
            case "print policy": {
                String name = next();
                expect("select");
                expect("state");
                expect("dump");
                return String.join(more() ? next() : ",", db.states(name));
            }
            case "list interface":
            case "list package":
                return list(db, verb.substring(5).toLowerCase());
            default:
                throw new DatabaseException("unknown command: " + String.join(" ", tokens));
        }
    }

    private List<String> keywordValues(String keyword) throws DatabaseException {
        List<String> values = new ArrayList<>();
        while (accept(keyword)) {
            values.add(next());
        }
        return values;
    }

    private String addBus(EnoviaDatabase db) throws DatabaseException {
        String type = next();
        String name = next();
        String revision = next();
        expect("policy");
        String policy = next();
        List<String[]> settings = new ArrayList<>();
        while (more()) {
            settings.add(new String[] {next(), next()});
        }
        String vault = settings.stream().filter(s -> "vault".equals(s[0])).map(s -> s[1]).findFirst().orElse(null);
        Bus bus = db.createObject(user, type, name, revision, policy, vault);
        for (String[] setting : settings) {
            // Setting names are matched case-sensitively here, as in the vault filter above, so
            // "Owner" or "VAULT" is passed to setAttribute; MQL itself takes keywords in any case.
            switch (setting[0]) {
                case "vault":
                    break;
                case "owner":
                    bus.owner = setting[1];
                    break;
                case "description":
                    bus.description = setting[1];
                    break;
                case "current":
                    if (!db.states(policy).contains(setting[1])) {
                        throw new DatabaseException(String.format("state '%s' is not in policy '%s'", setting[1], policy));
                    }
                    bus.current = setting[1];
                    break;
                case "project":
                    bus.project = setting[1];
                    break;
                case "organization":
                    bus.organization = setting[1];
                    break;
                case "interface":
                    db.addInterface(bus, setting[1]);
                    break;
                default:
                    db.setAttribute(bus, setting[0], setting[1]);
            }
        }
        return bus.id;
    }

    private String addConnection(EnoviaDatabase db) throws DatabaseException {
        String relationship = next();
        expect("from");
        String from = objectId(db);
        boolean toRel = accept("torel");
        if (!toRel) {
            expect("to");
        }
        Item rel = db.connect(relationship, from, toRel ? next() : objectId(db), toRel);
        while (more()) {
            String attribute = next();
            rel.attributes.put(attribute, next());
        }
        return rel.id;
    }

    /** An object given by its id or by TYPE NAME REV. */
    private String objectId(EnoviaDatabase db) throws DatabaseException {
        String first = next();
        if (db.exists(first)) {
            return first;
        }
        String name = next();
        String revision = next();
        return db.objects().stream()
                .filter(bus -> bus.type.equals(first) && bus.name.equals(name) && bus.revision.equals(revision))
                .map(bus -> bus.id).findFirst()
                .orElseThrow(() -> new DatabaseException(String.format("Business object '%s' '%s' '%s' does not exist",
                        first, name, revision)));
    }

    private String list(EnoviaDatabase db, String kind) throws DatabaseException {
        String pattern = next();
        String where = accept("where") ? next() : null;
        expect("select");
        List<String> selects = new ArrayList<>(tokens.subList(position, tokens.size()));
        StringBuilder out = new StringBuilder();
        List<String> names = "interface".equals(kind) ? db.interfaces().stream().map(i -> i.name).collect(Collectors.toList())
                : new ArrayList<>(db.packages().keySet());
        for (String name : names) {
            if (!EnoviaDatabase.matches(pattern, name)
                    || !EnoviaDatabase.where(where, select -> "name".equals(select) ? List.of(name) : null)) {
                continue;
            }
            out.append(kind).append(' ').append(name).append('\n');
            for (String select : selects) {
                for (String line : listValues(db, kind, name, select)) {
                    out.append("    ").append(line).append('\n');
                }
            }
        }
        return out.toString();
    }

    private List<String> listValues(EnoviaDatabase db, String kind, String name, String select) throws DatabaseException {
        List<String> lines = new ArrayList<>();
        switch (kind + " " + select) {
            case "interface name":
            case "package name":
                lines.add("name = " + name);
                break;
            case "interface attribute.name":
                db.anInterface(name).attributes.forEach(a -> lines.add(String.format("attribute[%s].name = %s", a, a)));
                break;
            case "interface allparents.derived":
                for (String ancestor : db.interfaceAncestors(name)) {
                    Admin admin = db.anInterface(ancestor);
                    admin.parents.forEach(p -> lines.add(String.format("allparents[%s].derived = %s", ancestor, p)));
                }
                break;
            case "package member":
                db.packages().get(name).forEach(member -> lines.add("member = interface " + member));
                break;
            default:
                throw new DatabaseException(String.format("unknown select '%s' on %s", select, kind));
        }
        return lines;
    }
}
