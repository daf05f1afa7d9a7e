/*
 * Stand-in for the switch card, a device. It connects to the agent's card port (retrying until the
 * agent listens) and answers each GET (0xa0) and SET (0xa3) frame with a reply frame (0xa2) that
 * holds the same OID and the value it keeps for that OID: a SET stores the value it carries, and a
 * GET of an OID never set answers the value that the request carried. Other frames get no answer.
 * A frame is type, length, OID element, value element.
 *
 *   java -cp target/classes SwitchCard 7001
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;

public class SwitchCard {
    public static void main(String[] args) throws InterruptedException {
        HashMap<String, byte[]> values = new HashMap<>();
        while (true) {
            try (Socket s = new Socket("127.0.0.1", Integer.parseInt(args[0]))) {
                System.out.println("SwitchCard connected to " + s.getPort());
                DataInputStream in = new DataInputStream(s.getInputStream());
                OutputStream out = s.getOutputStream();
                while (true) {
                    int type = in.readUnsignedByte();
                    byte[] body = new byte[in.readUnsignedByte()];
                    in.readFully(body);
                    if (type != 0xa0 && type != 0xa3) {
                        continue;
                    }
                    int oidEnd = 2 + body[1];
                    String oid = Arrays.toString(Arrays.copyOf(body, oidEnd));
                    byte[] value = Arrays.copyOfRange(body, oidEnd, body.length);
                    if (type == 0xa3) {
                        values.put(oid, value);
                    }
                    value = values.getOrDefault(oid, value);
                    byte[] reply = new byte[2 + oidEnd + value.length];
                    reply[0] = (byte) 0xa2;
                    reply[1] = (byte) (oidEnd + value.length);
                    System.arraycopy(body, 0, reply, 2, oidEnd);
                    System.arraycopy(value, 0, reply, 2 + oidEnd, value.length);
                    out.write(reply);
                }
            } catch (IOException e) {
                Thread.sleep(500);
            }
        }
    }
}
