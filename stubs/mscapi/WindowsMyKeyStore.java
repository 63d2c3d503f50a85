/*
 * Stand-in for the Windows personal store "Windows-MY": a read-only key store over the
 * PKCS#12 file named by -Dwindows.my.file (password -Dwindows.my.password, empty store
 * when the file is not set). As in the Windows store, getKey needs no password of its own.
 */
package mscapi;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

import lombok.SneakyThrows;

public final class WindowsMyKeyStore extends KeyStoreSpi {

	private KeyStore store;

	private char[] password() {
		return System.getProperty("windows.my.password", "").toCharArray();
	}

	@SneakyThrows
	public void engineLoad(InputStream stream, char[] password) {
		store = KeyStore.getInstance("PKCS12");
		String file = System.getProperty("windows.my.file");
		if (file == null || file.isEmpty()) {
			store.load(null, null);
		} else {
			try (InputStream in = new FileInputStream(file)) {
				store.load(in, password());
			}
		}
	}

	@SneakyThrows
	public Key engineGetKey(String alias, char[] password) {
		return store.getKey(alias, password());
	}

	@SneakyThrows
	public Certificate[] engineGetCertificateChain(String alias) {
		return store.getCertificateChain(alias);
	}

	@SneakyThrows
	public Certificate engineGetCertificate(String alias) {
		return store.getCertificate(alias);
	}

	@SneakyThrows
	public Date engineGetCreationDate(String alias) {
		return store.getCreationDate(alias);
	}

	@SneakyThrows
	public Enumeration<String> engineAliases() {
		return store.aliases();
	}

	@SneakyThrows
	public boolean engineContainsAlias(String alias) {
		return store.containsAlias(alias);
	}

	@SneakyThrows
	public int engineSize() {
		return store.size();
	}

	@SneakyThrows
	public boolean engineIsKeyEntry(String alias) {
		return store.isKeyEntry(alias);
	}

	@SneakyThrows
	public boolean engineIsCertificateEntry(String alias) {
		return store.isCertificateEntry(alias);
	}

	@SneakyThrows
	public String engineGetCertificateAlias(Certificate cert) {
		return store.getCertificateAlias(cert);
	}

	/**
	 * Adding a key with a Key object throws in this stub, unlike SunMSCAPI's Windows-MY, where
	 * setKeyEntry, setCertificateEntry and deleteEntry write to or remove from the Windows store
	 * itself.
	 */
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
		throw new UnsupportedOperationException("Almacen de solo lectura");
	}

	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
		throw new UnsupportedOperationException("Almacen de solo lectura");
	}

	public void engineSetCertificateEntry(String alias, Certificate cert) {
		throw new UnsupportedOperationException("Almacen de solo lectura");
	}

	/**
	 * Removing an entry fails here, whereas the Windows store drops the certificate and its key.
	 */
	public void engineDeleteEntry(String alias) {
		throw new UnsupportedOperationException("Almacen de solo lectura");
	}

	public void engineStore(OutputStream stream, char[] password) {
		throw new UnsupportedOperationException("Almacen de solo lectura");
	}
}
