package es.renmedex.security.provider;

import es.renmedex.security.OmelSecurity;
import es.renmedex.security.messages.Messages;

import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;

import org.apache.log4j.Logger;

/**
 * Proporciona una interfaz genérica a un cifrador RSA.
 */
public final class RsaTokenCipherSpi extends CipherSpi {
	
	/** Logger de la clase */
	private static final Logger logger = Logger
			.getLogger(RsaTokenCipherSpi.class);

	/** Modo cifrado público */
	private static final int PUBLIC_MODE = 0;
	
	/** Modo cifrado privado */
	private static final int PRIVATE_MODE = 1;
	
	/** Modo de la clave de cifrado */
	private int keyMode;

	/** Cifrador RSA */
	private Cipher rsaCipher;

	/** Datos pendientes */
	private byte[] pendingData;
	
	/**
	 * Crea una nueva instancia
	 */
	public RsaTokenCipherSpi() {
		// A failed cipher lookup is logged rather than thrown, so construction always succeeds and
		// rsaCipher is then null for every public-mode call.
		try {
			rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding",
					"SunJCE");
		} catch (Exception e) {
			logger.warn(Messages.getBundle().getString(
					"exceptions.excepcionDesconocida"), e);
		}
	}

	/**
	 * Método doFinal del cifrado
	 * 
	 * @param in buffer de entrada
	 * @param offset Offset del buffer de entrada
	 * @param inLength Longitud del buffer de entrada
	 * 
	 * @param out buffer de salida
	 * @param outOffset Offset del buffer de salida
	 * 
	 * @return Número de bytes cifrados
	 * 
	 * @see javax.crypto.CipherSpi#engineDoFinal(byte[], int, int, byte[], int)
	 */
	protected final int engineDoFinal(final byte[] in, final int offset,
			final int inLength, final byte[] out, final int outOffset) {
		return 0;
	}

	/**
	 * Método doFinal del cifrado
	 * 
	 * @param in buffer de entrada
	 * @param offset Offset del buffer de entrada
	 * @param inLength Longitud del buffer de entrada
	 * 
	 * @return array de bytes cifrados
	 * 
	 * @throws IllegalBlockSizeException Si el tamaño del bloque no es válido
	 * @throws BadPaddingException Si el relleno no es válido
	 * 
	 * @see javax.crypto.CipherSpi#engineDoFinal(byte[], int, int)
	 */
	protected final byte[] engineDoFinal(final byte[] in, final int offset,
			final int inLength) throws IllegalBlockSizeException,
			BadPaddingException {
		// Public mode hands everything to the SunJCE cipher, which keeps its own buffered update
		// data. Private mode signs the accumulated bytes through the certificate manager.
		if (keyMode == PUBLIC_MODE) {
			// A null input finishes with whatever earlier update calls left buffered in rsaCipher.
			return in != null ? rsaCipher.doFinal(in, offset, inLength) : rsaCipher.doFinal();
		} else {
			// Appending through engineUpdate makes earlier update chunks and this final chunk one
			// signed block. A null input must come with inLength 0, since arraycopy reads inLength
			// bytes from the empty substitute.
			engineUpdate(in != null ? in : new byte[0], offset, inLength);
			// pendingData is cleared before signing, so the next operation starts empty even when
			// sign throws.
			byte[] inputBytes = pendingData;
			pendingData = null;
			try {
				return OmelSecurity.getCertificateManager().sign(inputBytes);
			} catch (Exception e) {
				// Quien pide la firma recibe el error, no una firma nula
				logger.warn(Messages.getBundle().getString(
						"exceptions.excepcionDesconocida"), e);
				// engineDoFinal may only declare block-size and padding exceptions, so signing
				// failures travel as the unchecked ProviderException.
				throw new ProviderException(e.getMessage(), e);
			}
		}
	}

	/**
	 * Obtiene el tamaño de bloque del objeto <code>Cipher</code>
	 * 
	 * @return int – el tamaño de bloque en bytes
	 * 
	 * @see javax.crypto.CipherSpi#engineGetBlockSize()
	 */
	protected final int engineGetBlockSize() {
		return 0;
	}

	/**
	 * @return array de bytes
	 * @see javax.crypto.CipherSpi#engineGetIV()
	 */
	protected final byte[] engineGetIV() {
		return emptyIvBytes();
	}

	/**
	 * @param key clave
	 * @return tamaño de la clave
	 * @see javax.crypto.CipherSpi#engineGetKeySize(java.security.Key)
	 */
	protected final int engineGetKeySize(final Key key) {
		int keySize = 0;
		// The result is in bytes. toByteArray adds a sign byte for a modulus whose top bit is set,
		// e.g. 2048 bits gives 257 bytes, giving 256. A 2047-bit modulus gives 256 bytes, giving
		// 255.
		if (key instanceof RSAPublicKey) {
			RSAPublicKey pub = (RSAPublicKey) key;
			byte[] modulus = pub.getModulus().toByteArray();
			keySize = modulus.length - 1;
		} else {
			// Any other key, including null, takes the size from the certificate manager rather
			// than from the key itself.
			keySize = OmelSecurity.getCertificateManager().getKeySize();
		}
		return keySize;
	}

	/**
	 * @param inputLength tamaño de entrada
	 * @return int
	 * @see javax.crypto.CipherSpi#engineGetOutputSize(int)
	 */
	protected final int engineGetOutputSize(final int inputLength) {
		return 0;
	}

	/**
	 * @return parámetros del {@link AlgorithmParameters}
	 * @see javax.crypto.CipherSpi#engineGetParameters()
	 */
	protected final AlgorithmParameters engineGetParameters() {
		return null;
	}

	/**
	 * @param opmode modo
	 * @param key clave
	 * @param random secure random
	 * @throws InvalidKeyException Si la clave no es correcta
	 * @see javax.crypto.CipherSpi#engineInit(int, java.security.Key,
	 *      java.security.SecureRandom)
	 */
	protected final void engineInit(final int opmode, final Key key,
			final SecureRandom random) throws InvalidKeyException {
		// Drops data accumulated by a previous operation so it cannot leak into the next
		// signature.
		pendingData = null;
		// Only public keys initialise rsaCipher. Any other key, including null, selects private
		// mode and is not stored: signing always uses the certificate manager's key.
		if (key instanceof PublicKey) {
			rsaCipher.init(opmode, key, random);
			keyMode = PUBLIC_MODE;
		} else {
			keyMode = PRIVATE_MODE;
		}
	}

	/**
	 * @param opmode modo
	 * @param key clave
	 * @param iv parámetros del algoritmo
	 * @param random generador aleatorio
	 * @see javax.crypto.CipherSpi#engineInit(int, java.security.Key,
	 *      java.security.AlgorithmParameters, java.security.SecureRandom)
	 */
	protected final void engineInit(final int opmode, final Key key,
			final AlgorithmParameters iv, final SecureRandom random) {
	}

	/**
	 * @param opmode modo
	 * @param key clave
	 * @param params parámetros del {@link AlgorithmParameterSpec}
	 * @param random generador aleatorio
	 * @see javax.crypto.CipherSpi#engineInit(int, java.security.Key,
	 *      java.security.spec.AlgorithmParameterSpec, java.security.SecureRandom)
	 */
	protected final void engineInit(final int opmode, final Key key,
			final AlgorithmParameterSpec params, final SecureRandom random) {
	}

	/**
	 * @param mode modo
	 * @see javax.crypto.CipherSpi#engineSetMode(java.lang.String)
	 */
	protected final void engineSetMode(final String mode) {
	}

	/**
	 * @param padding relleno
	 * @see javax.crypto.CipherSpi#engineSetPadding(java.lang.String)
	 */
	protected final void engineSetPadding(final String padding) {
	}

	/**
	 * @param wrappedKey array de bytes envoltorio
	 * @param wrappedKeyAlgorithm algoritmo empleado
	 * @param wrappedKeyType tipo de clave
	 * @return clave del envoltorio
	 * @see javax.crypto.CipherSpi#engineUnwrap(byte[], java.lang.String, int)
	 */
	protected final Key engineUnwrap(final byte[] wrappedKey,
			final String wrappedKeyAlgorithm, final int wrappedKeyType) {
		return null;
	}

	/**
	 * @param input array de bytes
	 * @param inputOffset posición inicial 
	 * @param inputLen longitud
	 *  
	 * @return array de bytes de salida (nulo en modo privado, que acumula los
	 *         datos hasta el doFinal)
	 * 
	 * @see javax.crypto.CipherSpi#engineUpdate(byte[], int, int)
	 */
	protected final byte[] engineUpdate(final byte[] input, 
			final int inputOffset, final int inputLen) {
		if (keyMode == PUBLIC_MODE) {
			// rsaCipher must have been initialised with a public key before this point.
			return rsaCipher.update(input, inputOffset, inputLen);
		}
		// Each call copies the whole buffer. After updates of 3 and 5 bytes, pendingData holds 8
		// bytes with the second chunk at index 3. Nothing is output until doFinal, hence the null
		// return.
		byte[] previos = pendingData != null ? pendingData : new byte[0];
		pendingData = Arrays.copyOf(previos, previos.length + inputLen);
		System.arraycopy(input, inputOffset, pendingData, previos.length, inputLen);
		return null;
	}

	/**
	 * @param input array de bytes
	 * @param inputOffset posición inicial de entrada
	 * @param inputLen longitud de entrada
	 * 
	 * @param output array de salida
	 * @param outputOffset posicion inicial de salida
	 * 
	 * @return int 
	 * 
	 * @see javax.crypto.CipherSpi#engineUpdate(byte[], int, int, byte[], int)
	 */
	protected final int engineUpdate(final byte[] input, final int inputOffset,
			final int inputLen, final byte[] output, final int outputOffset) {
		return 0;
	}

	/**
	 * @param key clave
	 * @return array de bytes envuelto
	 * @throws InvalidKeyException Si la clave no es correcta
	 * @throws IllegalBlockSizeException Si ha habido algún error en el
	 *             bloque
	 * @see javax.crypto.CipherSpi#engineWrap(java.security.Key)
	 */
	protected final byte[] engineWrap(final Key key)
			throws InvalidKeyException, IllegalBlockSizeException {
		// Only usable after a public-key init, since only that initialises rsaCipher.
		return rsaCipher.wrap(key);
	}

	/**
	 * Array de bytes vacío
	 * 
	 * @return null
	 */
	private static byte[] emptyKeyBytes() {
		return null;
	}

	/**
	 * Array IV vacío
	 * 
	 * @return null
	 */
	private static byte[] emptyIvBytes() {
		return null;
	}

	/**
	 * Array de salida vacío
	 * 
	 * @return null
	 */
	private static byte[] emptyOutputBytes() {
		return null;
	}
}
