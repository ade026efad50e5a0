/*
 * Stand-in for the operating system's RACF key ring interface (native on the host system): the key rings
 * are kept in memory, per user and ring name, for as long as the JVM runs.
 * getRecords copies a ring into the instance table; putRecords applies the records RACFOutputStream writes
 * (int type, ownerLen, aliasLen, certLen, keyLen, then owner, alias, cert DER, key bytes; names in Cp1047):
 * type 0 removes the alias, type 2 adds a trusted certificate, type 8 a certificate with its key
 * (key type 1 for PKCS#8 DER, else 2 for a key label or token).
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class RACF {

    private static final Map<String, Hashtable<String, RACFObject>> RINGS = new HashMap<>();

    private final Hashtable<String, RACFObject> table = new Hashtable<>();

    public void setDebug(boolean on) {
    }

    public int getRecords(String user, String options, String ringName) throws Exception {
        synchronized (RINGS) {
            Hashtable<String, RACFObject> ring = RINGS.get((user == null ? "" : user) + "/" + ringName);
            if (ring != null) {
                table.putAll(ring);
            }
        }
        return 0;
    }

    public Hashtable getRACFHashtable() {
        return table;
    }

    public void putRecords(RACFResults results, byte[] userId, byte[] ringName, int numRemoveRecords,
            int numAddRecords, byte[] data) throws Exception {
        String user = new String(userId, "Cp1047");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        synchronized (RINGS) {
            Hashtable<String, RACFObject> ring =
                    RINGS.computeIfAbsent(user + "/" + new String(ringName, "Cp1047"), k -> new Hashtable<>());
            for (int i = 0; i < numRemoveRecords + numAddRecords; i++) {
                int type = in.readInt();
                byte[][] field = new byte[4][];
                for (int j = 0; j < 4; j++) {
                    field[j] = new byte[in.readInt()];
                }
                for (byte[] f : field) {
                    in.readFully(f);
                }
                String alias = new String(field[1], "Cp1047");
                if (type == 0) {
                    ring.remove(alias);
                    continue;
                }
                if (alias.isEmpty()) {
                    alias = "CERT" + ring.size();
                }
                byte[] key = field[3];
                ring.put(alias, new RACFObject(field[2], type, key.length > 0 && key[0] == 0x30 ? 1 : 2, key, user));
            }
        }
    }
}
