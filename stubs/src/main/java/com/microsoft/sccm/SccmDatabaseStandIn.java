// Stand-in for the SCCM site database (a SQL Server reached over TDS by jTDS), with its sample data in sccm-site.sql.
package com.microsoft.sccm;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the SCCM site database (a SQL Server): speaks as much of TDS 7.1 as the jTDS driver
 * uses (pre-login, login, SQL batches, sp_prepexec/sp_prepare/sp_execute/sp_executesql) on
 * 127.0.0.1 and answers the SQL with an H2 database in SQL Server mode. Every column goes back as
 * NVARCHAR. Run: java ... SccmDatabaseStandIn PORT SCRIPT.sql (the script fills the views).
 */
public class SccmDatabaseStandIn implements AutoCloseable {
    private static final Logger LOGGER = Logger.getLogger(SccmDatabaseStandIn.class.getName());
    private static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};
    private static final Pattern PARAM = Pattern.compile("@P(\\d+)");

    private final ServerSocket server;
    private final Connection db;
    private final Map<Integer, String> prepared = new HashMap<>();
    private int nextHandle = 1;

    public SccmDatabaseStandIn(int port, String script) throws Exception {
        db = DriverManager.getConnection("jdbc:h2:mem:sccm" + System.nanoTime() + ";MODE=MSSQLServer");
        try (Statement st = db.createStatement()) {
            st.execute(script);
        }
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "sccm-db-stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        SccmDatabaseStandIn standIn = new SccmDatabaseStandIn(Integer.parseInt(args[0]),
                new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
        System.out.println("SCCM database stand-in on 127.0.0.1:" + standIn.getPort());
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread t = new Thread(() -> serve(socket), "sccm-db-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                int[] type = new int[1];
                byte[] message = readMessage(in, type);
                if (message == null) {
                    return;
                }
                Tokens reply = new Tokens();
                switch (type[0]) {
                    case 0x12:
                        preLogin(reply);
                        break;
                    case 0x10:
                        login(reply);
                        break;
                    case 0x01:
                        batch(new String(message, StandardCharsets.UTF_16LE), reply);
                        break;
                    case 0x03:
                        rpc(ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN), reply);
                        break;
                    case 0x06:
                        // An attention (the driver cancelling what it no longer reads) is acknowledged.
                        reply.done(0xFD, 0x20, 0);
                        break;
                    default:
                        reply.done(0xFD, 0, 0);
                }
                writeMessage(out, reply.toByteArray());
            }
        } catch (IOException e) {
            LOGGER.log(Level.FINE, "session ended", e);
        }
    }

    private static byte[] readMessage(DataInputStream in, int[] type) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        while (true) {
            byte[] header = new byte[8];
            try {
                in.readFully(header);
            } catch (IOException e) {
                return null;
            }
            type[0] = header[0] & 0xFF;
            int length = ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
            byte[] body = new byte[length - 8];
            in.readFully(body);
            message.write(body);
            if ((header[1] & 0x01) != 0) {
                return message.toByteArray();
            }
        }
    }

    private static void writeMessage(OutputStream out, byte[] data) throws IOException {
        int max = 4096 - 8;
        int offset = 0;
        int packet = 1;
        do {
            int n = Math.min(max, data.length - offset);
            boolean last = offset + n >= data.length;
            out.write(new byte[] {0x04, (byte) (last ? 1 : 0), (byte) ((n + 8) >> 8), (byte) (n + 8), 0, 0,
                    (byte) packet++, 0});
            out.write(data, offset, n);
            offset += n;
        } while (offset < data.length);
        out.flush();
    }

    private static void preLogin(Tokens reply) {
        // VERSION, ENCRYPTION (not supported), INSTOPT, THREADID, MARS, then the terminator.
        int[][] options = {{0, 6}, {1, 1}, {2, 1}, {3, 0}, {4, 1}};
        int offset = options.length * 5 + 1;
        for (int[] option : options) {
            reply.b(option[0]).beShort(offset).beShort(option[1]);
            offset += option[1];
        }
        reply.b(0xFF);
        reply.b(0x08).b(0x00).b(0x07).b(0xF7).b(0).b(0);
        reply.b(2).b(0).b(0);
    }

    private static void login(Tokens reply) {
        Tokens env = new Tokens().b(1).bvarchar("CM").bvarchar("master");
        reply.b(0xE3).s(env.size()).bytes(env.toByteArray());
        reply.b(0xE3).s(8).b(7).b(5).bytes(COLLATION).b(0);
        Tokens ack = new Tokens().b(1).b(0x71).b(0x00).b(0x00).b(0x01).bvarchar("Microsoft SQL Server").b(8).b(0)
                .b(0x07).b(0xF7);
        reply.b(0xAD).s(ack.size()).bytes(ack.toByteArray());
        reply.done(0xFD, 0, 0);
    }

    /**
     * SET lines are accepted and ignored; a @@ variable answers one row; the rest runs on H2.
     */
    private void batch(String sql, Tokens reply) {
        StringBuilder rest = new StringBuilder();
        for (String line : sql.split("\r?\n")) {
            if (!line.trim().toUpperCase().startsWith("SET ")) {
                rest.append(line).append('\n');
            }
        }
        String query = rest.toString().trim();
        if (query.isEmpty()) {
            reply.done(0xFD, 0, 0);
        } else if (query.contains("@@")) {
            reply.columns(List.of(query.substring(query.indexOf("@@") + 2).split("\\W")[0]));
            reply.row(List.of(query.contains("MAX_PRECISION") ? "38" : "0"));
            reply.done(0xFD, 0x10, 1);
        } else {
            execute(query, List.of(), reply, 0xFD);
        }
    }

    private void rpc(ByteBuffer in, Tokens reply) {
        int nameLength = in.getShort() & 0xFFFF;
        String proc;
        if (nameLength == 0xFFFF) {
            proc = String.valueOf(in.getShort() & 0xFFFF);
        } else {
            proc = ucs2(in, nameLength);
        }
        in.getShort();
        List<Object> params = new ArrayList<>();
        while (in.hasRemaining()) {
            ucs2(in, in.get() & 0xFF);
            in.get();
            params.add(value(in));
        }
        switch (proc.toLowerCase()) {
            case "13":
            case "sp_prepexec": {
                int handle = prepare((String) params.get(2));
                execute(prepared.get(handle), params.subList(3, params.size()), reply, 0xFF);
                returnValue(reply, handle);
                break;
            }
            case "11":
            case "sp_prepare":
                returnValue(reply, prepare((String) params.get(2)));
                break;
            case "12":
            case "sp_execute":
                execute(prepared.get(((Number) params.get(0)).intValue()), params.subList(1, params.size()), reply, 0xFF);
                reply.b(0x79).i(0);
                break;
            case "10":
            case "sp_executesql":
                execute((String) params.get(0), params.subList(Math.min(2, params.size()), params.size()), reply, 0xFF);
                reply.b(0x79).i(0);
                break;
            default:
                reply.b(0x79).i(0);
        }
        reply.done(0xFE, 0, 0);
    }

    private synchronized int prepare(String sql) {
        prepared.put(nextHandle, sql);
        return nextHandle++;
    }

    private static void returnValue(Tokens reply, int handle) {
        reply.b(0x79).i(0);
        reply.b(0xAC).s(0).bvarchar("@handle").b(1).s(0).s(0).b(0x26).b(4).b(4).i(handle);
    }

    /**
     * Runs the statement with its @Pn parameters bound in order; an SQL error goes back as an
     * ERROR token. Inside a procedure (DONEINPROC) the DONE says more follows, as the procedure's
     * own DONEPROC ends the reply: a driver that stopped there would read the rest as its next reply.
     */
    private void execute(String sql, List<Object> values, Tokens reply, int doneToken) {
        int more = doneToken == 0xFF ? 0x01 : 0;
        Matcher m = PARAM.matcher(sql);
        List<Integer> order = new ArrayList<>();
        StringBuffer jdbcSql = new StringBuffer();
        while (m.find()) {
            order.add(Integer.parseInt(m.group(1)));
            m.appendReplacement(jdbcSql, "?");
        }
        m.appendTail(jdbcSql);
        synchronized (db) {
            try (PreparedStatement ps = db.prepareStatement(jdbcSql.toString())) {
                for (int i = 0; i < order.size(); i++) {
                    ps.setObject(i + 1, values.get(order.get(i)));
                }
                if (ps.execute()) {
                    try (ResultSet rs = ps.getResultSet()) {
                        ResultSetMetaData md = rs.getMetaData();
                        List<String> names = new ArrayList<>();
                        for (int i = 1; i <= md.getColumnCount(); i++) {
                            names.add(md.getColumnLabel(i));
                        }
                        reply.columns(names);
                        int count = 0;
                        while (rs.next()) {
                            List<String> row = new ArrayList<>();
                            for (int i = 1; i <= names.size(); i++) {
                                row.add(rs.getString(i));
                            }
                            reply.row(row);
                            count++;
                        }
                        reply.done(doneToken, 0x10 | more, count);
                    }
                } else {
                    reply.done(doneToken, 0x10 | more, ps.getUpdateCount());
                }
            } catch (SQLException e) {
                Tokens error = new Tokens().i(208).b(1).b(16).usvarchar(e.getMessage()).bvarchar("sccm").bvarchar("")
                        .s(1);
                reply.b(0xAA).s(error.size()).bytes(error.toByteArray());
                reply.done(doneToken, 0x02 | more, 0);
            }
        }
    }

    private static Object value(ByteBuffer in) {
        int type = in.get() & 0xFF;
        switch (type) {
            case 0x26: case 0x68: {
                in.get();
                int len = in.get() & 0xFF;
                return len == 0 ? null : integer(in, len);
            }
            case 0x30: return (long) in.get();
            case 0x34: return (long) in.getShort();
            case 0x38: return (long) in.getInt();
            case 0x7F: return in.getLong();
            case 0xE7: case 0xA7: case 0xEF: case 0xAF: {
                in.getShort();
                in.get(new byte[5]);
                int len = in.getShort() & 0xFFFF;
                if (len == 0xFFFF) {
                    return null;
                }
                byte[] b = new byte[len];
                in.get(b);
                return new String(b, type == 0xE7 || type == 0xEF ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1);
            }
            case 0x63: case 0x23: {
                in.getInt();
                in.get(new byte[5]);
                int ptr = in.get() & 0xFF;
                if (ptr == 0) {
                    return null;
                }
                in.get(new byte[ptr + 8]);
                byte[] b = new byte[in.getInt()];
                in.get(b);
                return new String(b, type == 0x63 ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1);
            }
            default:
                throw new IllegalArgumentException("TDS type not handled by the stand-in: " + type);
        }
    }

    private static long integer(ByteBuffer in, int len) {
        switch (len) {
            case 1: return in.get();
            case 2: return in.getShort();
            case 4: return in.getInt();
            default: return in.getLong();
        }
    }

    private static String ucs2(ByteBuffer in, int chars) {
        byte[] b = new byte[chars * 2];
        in.get(b);
        return new String(b, StandardCharsets.UTF_16LE);
    }

    @Override
    public void close() throws Exception {
        server.close();
        db.close();
    }

    /** A little-endian token stream. */
    private static class Tokens extends ByteArrayOutputStream {
        Tokens b(int v) {
            write(v);
            return this;
        }

        Tokens s(int v) {
            return b(v).b(v >> 8);
        }

        Tokens beShort(int v) {
            return b(v >> 8).b(v);
        }

        Tokens i(int v) {
            return s(v).s(v >> 16);
        }

        Tokens bytes(byte[] b) {
            write(b, 0, b.length);
            return this;
        }

        Tokens bvarchar(String v) {
            return b(v.length()).bytes(v.getBytes(StandardCharsets.UTF_16LE));
        }

        Tokens usvarchar(String v) {
            return s(v.length()).bytes(v.getBytes(StandardCharsets.UTF_16LE));
        }

        void columns(List<String> names) {
            b(0x81).s(names.size());
            for (String name : names) {
                s(0).s(0x01).b(0xE7).s(8000).bytes(COLLATION).bvarchar(name);
            }
        }

        void row(List<String> values) {
            b(0xD1);
            for (String v : values) {
                if (v == null) {
                    s(0xFFFF);
                } else {
                    byte[] b = v.getBytes(StandardCharsets.UTF_16LE);
                    s(b.length).bytes(b);
                }
            }
        }

        void done(int token, int status, int count) {
            b(token).s(status).s(0xC1).i(count);
        }
    }
}
