// Stand-in for SQL Server that only logs clients in, not a database: it answers the TDS 7.1 login
// of jTDS 1.3.1 and the one batch jTDS sends after it. A SQL login must match USER and
// PASSWORD; an NTLM (domain) login must match USER, and its NTLM password is not checked.
// Given INSTANCE, it answers SQL Browser requests on loopback UDP 1434 with that name and PORT.
// Usage: SqlServerStandIn PORT USER PASSWORD [INSTANCE]
package sqlserver;

import java.io.*;
import java.net.*;
import java.util.Arrays;

import static java.nio.charset.StandardCharsets.*;

public class SqlServerStandIn {

    private static String user, password;

    public static void main(String[] args) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        int port = Integer.parseInt(args[0]);
        user = args[1];
        password = args[2];
        ServerSocket server = new ServerSocket(port, 50, loopback);
        if (args.length > 3) {
            DatagramSocket browser = new DatagramSocket(1434, loopback);
            byte[] answer = ("\5\0\0ServerName;localhost;InstanceName;" + args[3] + ";tcp;" + port + ";;").getBytes(US_ASCII);
            answer[1] = (byte) (answer.length - 3);
            new Thread(() -> {
                try {
                    while (true) {
                        DatagramPacket request = new DatagramPacket(new byte[16], 16);
                        browser.receive(request);
                        if (request.getData()[0] == 2) {
                            browser.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }).start();
        }
        System.out.println("SQL Server stand-in listening on port " + port);
        while (true) {
            Socket client = server.accept();
            new Thread(() -> serve(client)).start();
        }
    }

    private static void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] login = read(in);
            String database = new String(field(login, 68, 70, 2), UTF_16LE), name;
            boolean accepted;
            if ((login[25] & 0x80) != 0) {
                // NTLM type 2 challenge; the target info header at 40 points to an empty block at 48
                reply.write(0xED);
                le(reply, 48, 2);
                reply.writeBytes("NTLMSSP\0".getBytes(US_ASCII));
                le(reply, 2, 12);
                le(reply, 0x8201, 4);
                le(reply, System.nanoTime(), 8);           // challenge
                le(reply, 0, 12);
                le(reply, 48, 4);
                send(out, reply);
                byte[] answer = read(in);            // NTLM type 3: domain at 28, user at 36
                String ntlmUser = new String(field(answer, 40, 36, 1), UTF_16LE);
                name = new String(field(answer, 32, 28, 1), UTF_16LE) + "\\" + ntlmUser;
                accepted = ntlmUser.equals(user);
            } else {
                name = new String(field(login, 40, 42, 2), UTF_16LE);
                byte[] scrambled = field(login, 44, 46, 2);
                for (int i = 0; i < scrambled.length; i++) {
                    int b = scrambled[i] & 0xff;
                    scrambled[i] = (byte) (((b << 4) | (b >> 4)) ^ 0x5A);
                }
                accepted = name.equals(user) && new String(scrambled, UTF_16LE).equals(password);
            }
            if (!accepted) {
                error(reply, 18456, "Login failed for user '" + name + "'.");
                send(out, reply);
                return;
            }
            reply.writeBytes(new byte[]{(byte) 0xAD, 10, 0, 1, 0x71, 0, 0, 1, 0, 8, 0, 0, 1});   // LOGINACK, TDS 7.1
            reply.write(0xE3);                      // ENVCHANGE database
            le(reply, 3 + 2 * database.length(), 2);
            reply.writeBytes(new byte[]{1, (byte) database.length()});
            reply.writeBytes(database.getBytes(UTF_16LE));
            reply.writeBytes(new byte[]{0, (byte) 0xE3, 8, 0, 7, 5, 9, 4, (byte) 0xD0, 0, 0x34, 0});   // collation
            done(reply, 0, 0);
            send(out, reply);
            System.out.println("Logged in " + name + " to database " + database);
            for (byte[] batch; (batch = read(in)) != null; ) {
                if (new String(batch, UTF_16LE).startsWith("SELECT @@MAX_PRECISION")) {
                    // one TINYINT column, one row: 38
                    reply.writeBytes(new byte[]{(byte) 0x81, 1, 0, 0, 0, 0, 0, 0x30, 0, (byte) 0xD1, 38});
                    done(reply, 0x10, 1);
                } else {
                    error(reply, 208, "Only the login batch is answered.");
                }
                send(out, reply);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Reads one message, its packets joined; null at the end of the stream. */
    private static byte[] read(DataInputStream in) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        byte[] header = new byte[8];
        do {
            try {
                in.readFully(header);
            } catch (EOFException e) {
                return null;
            }
            byte[] data = new byte[((header[2] & 0xff) << 8 | (header[3] & 0xff)) - 8];
            in.readFully(data);
            message.writeBytes(data);
        } while ((header[1] & 1) == 0);
        return message.toByteArray();
    }

    /** Sends the reply as one packet of type 0x04 with the end-of-message bit, and empties it. */
    private static void send(OutputStream out, ByteArrayOutputStream reply) throws IOException {
        int length = reply.size() + 8;
        out.write(new byte[]{4, 1, (byte) (length >> 8), (byte) length, 0, 0, 1, 0});
        reply.writeTo(out);
        out.flush();
        reply.reset();
    }

    private static void error(ByteArrayOutputStream reply, int number, String message) {
        reply.write(0xAA);
        le(reply, 12 + 2 * message.length(), 2);
        le(reply, number, 4);
        reply.writeBytes(new byte[]{1, 14});        // state, class
        le(reply, message.length(), 2);
        reply.writeBytes(message.getBytes(UTF_16LE));
        le(reply, 0, 4);                             // server, procedure, line
        done(reply, 2, 0);
    }

    private static void done(ByteArrayOutputStream reply, int status, int rows) {
        reply.write(0xFD);
        le(reply, status, 4);
        le(reply, rows, 4);
    }

    /** The bytes that a 2-byte offset and a 2-byte length (in units) at the given places name. */
    private static byte[] field(byte[] message, int offsetAt, int lengthAt, int unit) {
        int offset = (message[offsetAt] & 0xff) | (message[offsetAt + 1] & 0xff) << 8;
        int length = ((message[lengthAt] & 0xff) | (message[lengthAt + 1] & 0xff) << 8) * unit;
        return Arrays.copyOfRange(message, offset, offset + length);
    }

    private static void le(ByteArrayOutputStream out, long value, int size) {
        for (int i = 0; i < size; i++) {
            out.write((int) (value >> (8 * i)));
        }
    }
}
