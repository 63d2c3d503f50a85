package es.renmedex.security.ssl;

import es.renmedex.security.OmelSecurity;
import es.renmedex.security.messages.Messages;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import org.apache.log4j.Logger;

/**
 * Implementación de la SPI <code>Cipher</code> (JCE) para la criptografía
 * asimétrica (RSA) con el algoritmo de padding PKCS#1. Con clave pública
 * cifra mediante SunJCE; en otro caso firma con el gestor de certificados de
 * {@link OmelSecurity}
 */

public final class OmelRsaCipher extends CipherSpi {

	/** Logger de la clase */
	private static final Logger LOG = Logger.getLogger(OmelRsaCipher.class);

	/** Constante que indica modo cifrado de la instancia */
	private static final int CIPHER_MODE = 0;

	/** Constante que indica modo firmado de la instancia */
	private static final int SIGN_MODE = 1;

	/** Modo de operación de la instancia de la clase */
	private int mode;

	/** Instancia Cipher servidora de servicios RSA/ECB/PKCS1Padding */
	private javax.crypto.Cipher rsaCipher;

	/** Datos a cifrar o firmar */
	private byte[] data;

	/**
	 * Constructor de <code>OmelRsaCipher</code>
	 * 
	 * El algoritmo <i>RSA padding</i> es el <i>PKCS#1</i>
	 */
	public OmelRsaCipher() {
		try {
			// If SunJCE cannot supply the cipher, the error is only logged and rsaCipher stays
			// null. Sign mode never touches it, but encryption, update and wrap all use it.
			rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
		} catch (Exception ex) {
			LOG.warn(Messages.getBundle().getString(
					"exceptions.excepcionDesconocida"), ex);
		}
	}

	/**
	 * Finaliza la operación de criptografía asimétrica
	 * 
	 * @param input
	 *            Datos a cifrar
	 * @param inputOffset
	 *            Posición de comienzo del cifrado
	 * @param inputLen
	 *            Longitud de los datos a cifrar
	 * 
	 * @return Array de bytes que contienen los datos cifrados
	 * 
	 * @exception IllegalBlockSizeException
	 *                Si el padding está mal definido
	 * @exception BadPaddingException
	 *                Si hubo un error al cifrar los datos
	 * 
	 * @see BadPaddingException
	 * @see IllegalBlockSizeException
	 */
	protected final byte[] engineDoFinal(byte[] input, int inputOffset,
			int inputLen) throws IllegalBlockSizeException,
			BadPaddingException {
		// Before any init, mode is 0, which is CIPHER_MODE.
		if (mode == CIPHER_MODE) {
			// A null input finishes the cipher with whatever earlier updates fed it.
			return input != null ? rsaCipher.doFinal(input, inputOffset, inputLen) : rsaCipher.doFinal();
		} else if (mode == SIGN_MODE) {
			// The final chunk is appended to the buffered data. A null input counts as empty,
			// which only works with inputLen 0.
			engineUpdate(input != null ? input : new byte[0], inputOffset, inputLen);
			input = data;
			// The buffer is cleared before signing, so the next operation starts empty even when
			// sign throws.
			data = null;
			try {
				return OmelSecurity.getCertificateManager().sign(input);
			} catch (Exception e) {
				LOG.warn(Messages.getBundle().getString(
						"exceptions.excepcionDesconocida"), e);
				// doFinal declares only block-size and padding exceptions, so signing failures
				// leave as the unchecked ProviderException, which carries the cause.
				throw new ProviderException(e.getMessage(), e);
			}
		}
		// mode only ever holds CIPHER_MODE or SIGN_MODE, so this line is reached only if another
		// value is introduced.
		return null;
	}

	/**
	 * Finaliza la operación de criptografía asimétrica
	 * 
	 * @param input
	 *            Datos a cifrar
	 * @param inputOffset
	 *            Posición de comienzo del cifrado
	 * @param inputLen
	 *            Longitud de los datos a cifrar
	 * @param output
	 *            Datos cifrados
	 * @param outputOffset
	 *            Posición del comienzo de los datos cifrados
	 * 
	 * @return Siempre 0
	 * 
	 * @exception IllegalBlockSizeException
	 *                Si el padding está mal definido
	 * @exception BadPaddingException
	 *                Si hubo un error al cifrar los datos
	 * 
	 * @see BadPaddingException
	 * @see IllegalBlockSizeException
	 */
	protected final int engineDoFinal(byte[] input, int inputOffset,
			int inputLen, byte[] output, int outputOffset)
			throws ShortBufferException, IllegalBlockSizeException,
			BadPaddingException {
		return 0;
	}

	/**
	 * Devuelve el tamaño de bloque
	 * 
	 * @return Siempre 0
	 * 
	 * @see CipherSpi#engineGetBlockSize()
	 */
	protected final int engineGetBlockSize() {
		return 0;
	}

	/**
	 * Devuelve el vector de inicialización
	 * 
	 * @return Nulo (los cifrados asimétricos no usan el padding con IV)
	 * 
	 * @see CipherSpi#engineGetIV()()
	 */
	protected final byte[] engineGetIV() {
		return null;
	}

	/**
	 * Devuelve la longitud de clave utilizada para la criptografía asimétrica
	 * 
	 * @param key
	 *            En principio es la clave pública
	 * 
	 * @return Longitud de clave pública
	 * 
	 * @exception InvalidKeyException
	 *                Si la clave no es válida
	 * 
	 * @see CipherSpi#engineGetKeySize(Key)
	 */
	protected final int engineGetKeySize(Key key) throws InvalidKeyException {
		if (key instanceof java.security.interfaces.RSAPublicKey) {
			java.security.interfaces.RSAPublicKey aux = (java.security.interfaces.RSAPublicKey) key;
			// BigInteger.toByteArray adds a sign byte when the top bit is set. A 2048-bit modulus
			// gives 257 bytes, so this returns 256, a length in bytes.
			return aux.getModulus().toByteArray().length - 1;
		} else {
			// Any other key, including a private key or null, is measured by the certificate
			// manager, not by the key passed in.
			return OmelSecurity.getCertificateManager().getKeySize();
		}
	}

	/**
	 * Devuelve el tamaño de bloque de salida
	 * 
	 * @param inputLen
	 *            Longitud de bloque de entrada
	 * 
	 * @return Siempre 0
	 * 
	 * @see CipherSpi#engineGetOutputSize(int)
	 */
	protected final int engineGetOutputSize(int inputLen) {
		return 0;
	}

	/**
	 * Devuelve los parámetros asociados con la instancia de
	 * <code>OmelRsaCipher</code>
	 * 
	 * @return Siempre nulo
	 * 
	 * @see CipherSpi#engineGetParameters()
	 */
	protected final AlgorithmParameters engineGetParameters() {
		return null;
	}

	/**
	 * No realiza ninguna acción
	 * 
	 * @param opmode
	 *            Modo de operación del <code>OmelRsaCipher</code> (Cifrado /
	 *            Firmado)
	 * @param key
	 *            Clave (pública o privada)
	 * @param params
	 *            Parámetros de inicialización
	 * @param random
	 *            Generador de números aleatorios
	 * 
	 * @exception InvalidKeyException
	 *                Si hubo algún error con la clave
	 * @exception InvalidAlgorithmParameterException
	 *                Si hubo algún error con los parámetros
	 * 
	 * @see CipherSpi#engineInit(int, Key, AlgorithmParameters, SecureRandom)
	 */
	protected final void engineInit(int opmode, Key key,
			AlgorithmParameters params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {

	}

	/**
	 * Inicia la instancia de <code>OmelRsaCipher</code>
	 * 
	 * @param opmode
	 *            Modo de operación del <code>OmelRsaCipher</code> (Cifrado /
	 *            Firmado)
	 * @param key
	 *            Clave (pública o privada)
	 * @param random
	 *            Generador de números aleatorios
	 * 
	 * @exception InvalidKeyException
	 *                Si hubo algún error con la clave
	 * 
	 * @see CipherSpi#engineInit(int, Key, SecureRandom)
	 */
	protected final void engineInit(int opmode, Key key, SecureRandom random)
			throws InvalidKeyException {
		// Bytes left from an earlier, unfinished signature are discarded on every init.
		data = null;
		// The key type alone chooses the mode. A public key goes to SunJCE with the caller's
		// opmode; any other key, or null, selects signing, and that key is never read.
		if (key instanceof PublicKey) {
			rsaCipher.init(opmode, key, random);
			mode = CIPHER_MODE;
		} else
			mode = SIGN_MODE;
	}

	/**
	 * No realiza ninguna acción
	 * 
	 * @param opmode
	 *            Modo de operación del <code>OmelRsaCipher</code> (Cifrado /
	 *            Firmado)
	 * @param key
	 *            Clave (pública o privada)
	 * @param params
	 *            Parámetros de inicialización
	 * @param random
	 *            Generador de números aleatorios
	 * 
	 * @exception InvalidKeyException
	 *                Si hubo algún error con la clave
	 * @exception InvalidAlgorithmParameterException
	 *                Si hubo algún error con los parámetros
	 * 
	 * @see CipherSpi#engineInit(int, Key, AlgorithmParameterSpec, SecureRandom )
	 */
	protected final void engineInit(int opmode, Key key,
			AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
	}

	/**
	 * Establece el modo que utilizará la instancia de
	 * <code>OmelRsaCipher</code>
	 * 
	 * Siempre se utilizará el modo ECB
	 * 
	 * @param mode
	 *            Modo de cifrado
	 * 
	 * @exception NoSuchAlgorithmException
	 * 
	 * @see CipherSpi#engineSetMode(String)
	 */
	protected final void engineSetMode(String mode)
			throws NoSuchAlgorithmException {
	}

	/**
	 * Especifica el relleno a utilizar en la instancia
	 * <code>OmelRsaCipher</code>
	 * 
	 * Siempre será el PKCS#1
	 * 
	 * @param padding
	 *            Algoritmo de relleno
	 * 
	 * @exception NoSuchPaddingException
	 *                Si el relleno no es válido
	 * 
	 * @see CipherSpi#engineSetPadding(String)
	 */
	protected final void engineSetPadding(String padding)
			throws NoSuchPaddingException {

	}

	/**
	 * Desembala una clave con la instancia de <code>OmelRsaCipher</code>
	 * 
	 * @param wrappedKey
	 *            Clave encapsulada
	 * @param wrappedKeyAlgorithm
	 *            Algoritmo de la clave encapsulada
	 * @param wrappedKeyType
	 *            Tipo de la clave encapsulada
	 * 
	 * @return Siempre nulo
	 * 
	 * @exception InvalidKeyException
	 *                Si no es válida la clave
	 * @exception NoSuchAlgorithmException
	 *                Si no se soporta el algoritmo de desencapsulación
	 * 
	 * @see CipherSpi#engineUnwrap(byte[], String, int)
	 */
	protected final Key engineUnwrap(byte[] wrappedKey,
			String wrappedKeyAlgorithm, int wrappedKeyType)
			throws InvalidKeyException, NoSuchAlgorithmException {
		return null;
	}

	/**
	 * Pasa los datos a cifrar al cifrador o guarda, tras los anteriores, los
	 * datos a firmar
	 * 
	 * @param input
	 *            Array de los datos a cifrar
	 * @param inputOffset
	 *            Posición de inicio de los datos de entrada
	 * @param inputLen
	 *            Longitud de los datos de entrada
	 * 
	 * @return Datos cifrados (nulo al firmar)
	 * 
	 * @see CipherSpi#engineUpdate(byte[], int, int)
	 */
	protected final byte[] engineUpdate(byte[] input, int inputOffset,
			int inputLen) {
		if (mode == CIPHER_MODE) {
			// In cipher mode the output comes straight from SunJCE.
			return rsaCipher.update(input, inputOffset, inputLen);
		}
		// Sign mode only accumulates. With 3 bytes buffered, an update of 2 gives a new 5-byte
		// array with the old bytes first. Each call copies the whole buffer.
		byte[] previos = data != null ? data : new byte[0];
		data = Arrays.copyOf(previos, previos.length + inputLen);
		System.arraycopy(input, inputOffset, data, previos.length, inputLen);
		// Nothing is produced until engineDoFinal signs the whole buffer.
		return null;
	}

	/**
	 * Actualiza el bloque de cifrador / descifrador
	 * 
	 * @param input
	 *            Array de los datos a cifrar
	 * @param inputOffset
	 *            Posición de inicio de los datos de entrada
	 * @param inputLen
	 *            Longitud de los datos de entrada
	 * @param output
	 *            Array de salida de los datos cifrados
	 * @param outputOffset
	 *            Posición de inicio de salida
	 * 
	 * @return Siempre 0
	 * 
	 * @exception javax.crypto.ShortBufferException
	 *                Si hubo algún error con los buffers
	 * 
	 * @see CipherSpi#engineUpdate(byte[], int, int, byte[], int)
	 */
	protected final int engineUpdate(byte[] input, int inputOffset,
			int inputLen, byte[] output, int outputOffset)
			throws ShortBufferException {
		return 0;
	}

	/**
	 * Embala la clave
	 * 
	 * @param key
	 *            Clave a embalar
	 * 
	 * @return Clave embalada
	 * 
	 * @exception IllegalBlockSizeException
	 *                Si el tamaño es incorrecto
	 * @exception InvalidKeyException
	 *                Si la clave no es válida
	 * 
	 * @see CipherSpi#engineWrap(Key)
	 */
	protected final byte[] engineWrap(Key key) throws IllegalBlockSizeException,
			InvalidKeyException {
		// Wrapping always uses the SunJCE cipher as last initialized with a public key, whatever
		// the current mode.
		return rsaCipher.wrap(key);
	}

}
