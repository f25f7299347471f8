/**
 * Part of the installer stand-in (install-agent.sh): sets a user's password the way the agent
 * reads it back, through the agent's own GenericUtilities.generatePassword, with the nature and
 * key files of CustomAuthenticator.readPassword. Run with the agent on the classpath and
 * -DICLAGENT_HOME; the arguments are the user and the password.
 */
public class SetUserPassword {
	public static void main(String[] args) {
		String userFiles = System.getProperty("ICLAGENT_HOME") + "/Data/Users/" + args[0];
		com.ibm.icl.utilities.GenericUtilities.generatePassword("Users===" + args[0], args[1],
				userFiles + "_KeyStore.bin", userFiles + "_IV.bin", userFiles + "_Cipher.bin");
	}
}
