/*
 * Turns the binary `objectGUID` and `objectSid` attribute values into readable text. `main` is a
 * standalone run: it binds with simple authentication and searches a subtree. For each entry
 * found, it prints the names, the GUID in both braced and escaped-byte form, and the SID.
 * `decodeGUID`, `decodeGUIDToByteString` and `decodeSID` hold the conversions for reuse, and
 * `main` repeats the GUID steps inline. `AddLeadingZero` renders one masked byte as two hex
 * digits.
 */
package emds.epi.impl.adapter.ldap2;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

public class BinaryContentConverter {

    public static void main(String[] args) {

        // Set up environment for creating initial context
        Hashtable<String, String> env = new Hashtable<String, String>();
        
        String adminName = "EXAMPLE\\Administrator";
        String adminPassword = "XXXXXXXXXX";
        String ldapURL = "ldap://ldap.example:389";
        
        // direct to ldap 
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, adminName);
        env.put(Context.SECURITY_CREDENTIALS, adminPassword);
        // Naming the two attributes here makes the provider return them as `byte[]`, which the
        // casts below depend on.
        env.put("java.naming.ldap.attributes.binary", "objectGUID objectSid");
        env.put(Context.PROVIDER_URL, ldapURL);
        
        try {
            // Create initial context
            LdapContext ctx = new InitialLdapContext(env, null);
    
            // Create the search controls         
            SearchControls searchCtls = new SearchControls();
    
            //Specify the attributes to return
            String returnedAtts[] = { "sn", "givenName", "name", "objectGUID", "objectSid" };
            // Only these five attributes are requested, so `attrs` holds no others.
            searchCtls.setReturningAttributes(returnedAtts);
    
            //Specify the search scope
            searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
    
            // Matches every entry that has any `givenName` value.
            String searchFilter = "(&(givenName=*) )";
            String searchBase = "CN=Users,DC=example,DC=local";
    
            int totalResults = 0;
            
            // Search for objects using the filter
            NamingEnumeration<SearchResult> answer = ctx.search(searchBase, searchFilter, searchCtls);

            //Loop through the search results
            while (answer.hasMoreElements()) {
                SearchResult sr = answer.next();
                
                // Counts every entry returned, including those whose attributes could not be
                // printed.
                totalResults++; 
                
                System.out.println(">>> " + sr.getName());
        
                Attributes attrs = sr.getAttributes();       
                if (attrs != null) {           
    
                    try {                
                        // If an entry lacks one of these attributes, `get` returns null. The
                        // resulting `NullPointerException` is caught below, so output for that
                        // entry stops but the loop continues.
                        System.out.println("   name: " + attrs.get("givenName").get() + " " + attrs.get("sn").get());                
                        System.out.println("   complete: " + attrs.get("name").get());
    
                        byte[] GUID = (byte[]) attrs.get("objectGUID").get();            
                        byte[] SID = (byte[]) attrs.get("objectSid").get();
    
                        String strGUID = "";
                        String byteGUID = "";
                        // Keeps the stored byte order. For example, bytes 0x01 and 0xAB give
                        // "\01\ab"; the hex is lowercase because `Integer.toHexString` emits
                        // lowercase.
                        for (int c = 0; c < GUID.length; c++)
                        {
                            byteGUID += "\\" + AddLeadingZero((int)GUID[c] & 0xFF);
                        }
                                
                        // Uses the same byte order as `decodeGUID`.
                        strGUID = "{";
                        strGUID += AddLeadingZero((int)GUID[3] & 0xFF );
                        strGUID += AddLeadingZero((int)GUID[2] & 0xFF );
                        strGUID += AddLeadingZero((int)GUID[1] & 0xFF );
                        strGUID += AddLeadingZero((int)GUID[0] & 0xFF );
                        strGUID += "-";
                        strGUID += AddLeadingZero((int)GUID[5] & 0xFF );
                        strGUID += AddLeadingZero((int)GUID[4] & 0xFF );
                        strGUID += "-";
                        strGUID += AddLeadingZero((int)GUID[7] & 0xFF );
                        strGUID += AddLeadingZero((int)GUID[6] & 0xFF );
                        strGUID += "-";
                        strGUID += AddLeadingZero((int)GUID[8] & 0xFF );
                        strGUID += AddLeadingZero((int)GUID[9] & 0xFF );                
                        strGUID += "-";
                        strGUID += AddLeadingZero((int)GUID[10] & 0xFF );
                        strGUID += AddLeadingZero((int)GUID[11] & 0xFF );
                        strGUID += AddLeadingZero((int)GUID[12] & 0xFF );
                        strGUID += AddLeadingZero((int)GUID[13] & 0xFF );
                        strGUID += AddLeadingZero((int)GUID[14] & 0xFF );
                        strGUID += AddLeadingZero((int)GUID[15] & 0xFF );
                        strGUID += "}";
                        System.out.println("GUID (String format): " + strGUID);  
                        System.out.println("GUID (Byte format): " + byteGUID);  
                        System.out.println("SID (String format): " + decodeSID(SID));
    
                    } catch (NullPointerException e) {
                        System.err.println("Problem listing attributes: " + e);
                        e.printStackTrace();
                    }
                }
            }
            System.out.println("Total results: " + totalResults);
            ctx.close();
        } catch (NamingException e) {
            // A `NamingException` from creating the context, searching or iterating ends the run
            // with a one-line message and no stack trace.
            System.err.println("Problem searching directory: " + e); 
        } 

    } 

    /**
     * Needs at least 16 bytes, or it throws `ArrayIndexOutOfBoundsException`. The first three
     * groups are written with their bytes reversed, and the last two keep the stored order.
     * Example: stored bytes 00 11 22 33 44 55 66 77 88 99 aa bb cc dd ee ff give
     * "{33221100-5544-7766-8899-aabbccddeeff}".
     */
    static String decodeGUID(byte[] GUID) {
        String strGUID = "";

        strGUID = "{";
        strGUID += AddLeadingZero((int) GUID[3] & 0xFF);
        strGUID += AddLeadingZero((int) GUID[2] & 0xFF);
        strGUID += AddLeadingZero((int) GUID[1] & 0xFF);
        strGUID += AddLeadingZero((int) GUID[0] & 0xFF);
        strGUID += "-";
        strGUID += AddLeadingZero((int) GUID[5] & 0xFF);
        strGUID += AddLeadingZero((int) GUID[4] & 0xFF);
        strGUID += "-";
        strGUID += AddLeadingZero((int) GUID[7] & 0xFF);
        strGUID += AddLeadingZero((int) GUID[6] & 0xFF);
        strGUID += "-";
        strGUID += AddLeadingZero((int) GUID[8] & 0xFF);
        strGUID += AddLeadingZero((int) GUID[9] & 0xFF);
        strGUID += "-";
        strGUID += AddLeadingZero((int) GUID[10] & 0xFF);
        strGUID += AddLeadingZero((int) GUID[11] & 0xFF);
        strGUID += AddLeadingZero((int) GUID[12] & 0xFF);
        strGUID += AddLeadingZero((int) GUID[13] & 0xFF);
        strGUID += AddLeadingZero((int) GUID[14] & 0xFF);
        strGUID += AddLeadingZero((int) GUID[15] & 0xFF);
        strGUID += "}";

        return strGUID;
    }

    /**
     * Writes every byte in stored order as a backslash followed by two hex digits. For example,
     * the 2-byte array 0x0A 0xFF gives "\0a\ff", and an empty array gives an empty string.
     */
    static String decodeGUIDToByteString(byte[] GUID) {
        String byteGUID = "";

        for (int c = 0; c < GUID.length; c++) {
            byteGUID += "\\" + AddLeadingZero((int) GUID[c] & 0xFF);
        }

        return byteGUID;
    }

    /**
     * Callers mask with 0xFF, so `value` stays within 0 to 255 and the result is always two
     * lowercase digits. For example, 10 gives "0a" and 171 gives "ab".
     */
    static String AddLeadingZero(int value) {
        return (value <= 0xF) ? "0" + Integer.toHexString(value) : Integer.toHexString(value);
    }

    /**
     * Reads byte 0 as the revision and byte 1 as the sub-authority count. Bytes 2 to 7 form a
     * 48-bit big-endian authority, followed by one 4-byte little-endian value per sub-authority.
     * Example: revision 1, count 2, authority bytes 00 00 00 00 00 05, then 15 00 00 00 and 00 02
     * 00 00, give "S-1-5-21-512".
     */
    public static String decodeSID(byte[] sid) {

        final StringBuilder strSid = new StringBuilder("S-");

        // get version
        final int    revision  = sid[0];
        strSid.append(Integer.toString(revision));

        //next byte is the count of sub-authorities
        final int    countSubAuths = sid[1] & 0xFF;

        //get the authority
        long authority = 0;
        for(int i = 2; i <= 7; i++) {
            // Byte 2 is shifted left 40 bits and byte 7 by 0, which puts the most significant byte
            // first.
            authority |= ((long)sid[i] & 0xFF) << (8 * (5 - (i-2)));
        }
        strSid.append("-");
        strSid.append(authority);

        //iterate all the sub-authorities
        int offset = 8;
        int size = 4; //4 bytes for each sub auth
        // The array must hold 8 + 4 × count bytes; a shorter array throws
        // `ArrayIndexOutOfBoundsException`.
        for(int j = 0; j < countSubAuths; j++) {
            long subAuthority = 0;
            for(int k = 0; k < size; k++) {
                // Byte k is shifted by 8·k, so the first byte is least significant. For example,
                // 00 02 00 00 gives 2 << 8 = 512.
                subAuthority |= (long)(sid[offset + k] & 0xFF) << (8 * k);
            }

            strSid.append("-");
            strSid.append(subAuthority);

            offset +=size;
        }

        return strSid.toString();       
    }
}
