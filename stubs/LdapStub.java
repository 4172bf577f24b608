/*
 * Stand-in for the Active Directory server that the daemon's LDAP login asks: an in-memory
 * directory of the UnboundID LDAP SDK on 127.0.0.1:<port>, filled from an LDIF file and filled
 * again whenever that file changes. As in Active Directory, a simple bind names the user as
 * user@domain (the entry's userPrincipalName) and group membership is the user entry's memberOf.
 * Run: java -cp unboundid-ldapsdk.jar stubs/LdapStub.java <port> <file.ldif>
 */
import java.io.File;
import java.net.InetAddress;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldif.LDIFReader;

public class LdapStub {
	public static void main(String[] args) throws Exception {
		File ldif = new File(args[1]);
		String baseDn = new LDIFReader(ldif).readEntry().getDN();
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDn);
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"),
				Integer.parseInt(args[0]), null));
		InMemoryDirectoryServer[] server = new InMemoryDirectoryServer[1];
		config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			@Override
			public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
				String name = request.getRequest().getBindDN();
				if (name.contains("@")) {
					Entry user = server[0].searchForEntry(baseDn, SearchScope.SUB, Filter.createEqualityFilter("userPrincipalName", name));
					if (user == null) {
						throw new LDAPException(ResultCode.INVALID_CREDENTIALS, "unknown user " + name);
					}
					request.setRequest(new SimpleBindRequest(user.getDN(), request.getRequest().getPassword().getValue()));
				}
			}
		});
		server[0] = new InMemoryDirectoryServer(config);
		server[0].importFromLDIF(true, ldif);
		server[0].startListening();
		System.out.println("Listening on 127.0.0.1:" + args[0]);
		for (long loaded = ldif.lastModified();; Thread.sleep(200)) {
			if (ldif.lastModified() != loaded) {
				loaded = ldif.lastModified();
				server[0].importFromLDIF(true, ldif);
				System.out.println("Reloaded " + ldif);
			}
		}
	}
}
