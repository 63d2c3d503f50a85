import es.renmedex.security.OmelSecurity;
import es.renmedex.security.managers.GraphicCertificateManager;
import es.renmedex.security.managers.ParametrizedCertificateManager;
import es.renmedex.security.managers.TradingGraphicCertificateManager;
import es.renmedex.security.server.RemoteCertificateServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * Ejemplo de uso de la librería:
 *   selector CONFIG URL               elige el certificado y hace un GET HTTPS de URL
 *   trading CONFIG URL [ENTORNO...]   igual, con el selector de entorno y URL
 *   servidor ETIQUETA PIN PUERTO      login en la tarjeta y servidor remoto de certificados
 */
public class Ejemplo {

	public static void main(String[] args) throws Exception {
		if (args.length >= 3 && args[0].equals("selector")) {
			GraphicCertificateManager manager = new GraphicCertificateManager("Seleccione su certificado", args[1]);
			System.out.println("Soporte: " + manager.getSoporte());
			if (manager.getCertificate() != null) {
				System.out.println("Certificado: " + manager.getCertificateName());
				System.out.println("Longitud de clave: " + manager.getKeySize());
			}
			get(args[2]);
		} else if (args.length >= 3 && args[0].equals("trading")) {
			TradingGraphicCertificateManager manager = new TradingGraphicCertificateManager("Seleccione su certificado",
					args[1], Arrays.asList(args).subList(3, args.length));
			System.out.println("Entorno: " + manager.getEntornoSeleccionado());
			System.out.println("URL: " + manager.getUrlSeleccionado());
			System.out.println("Soporte: " + manager.getSoporte());
			System.out.println("Certificado: " + manager.getCertificateName());
			get(args[2]);
		} else if (args.length == 4 && args[0].equals("servidor")) {
			ParametrizedCertificateManager manager = new ParametrizedCertificateManager(args[1], args[2]);
			manager.initPKCS11Connection();
			OmelSecurity.setCertificateManager(manager);
			new RemoteCertificateServer(Integer.parseInt(args[3]), manager).start();
			System.out.println("Servidor de certificados de " + manager.getCertificateName() + " en el puerto " + args[3]);
		} else {
			System.err.println("Uso: selector CONFIG URL | trading CONFIG URL [ENTORNO...] | servidor ETIQUETA PIN PUERTO");
			System.exit(2);
		}
	}

	/** GET HTTPS con el certificado elegido; termina el programa, con estado 1 si el GET falla */
	private static void get(String url) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			System.out.println("HTTP " + con.getResponseCode());
			try (InputStream in = con.getInputStream()) {
				System.out.println(new String(in.readAllBytes(), "UTF-8"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		System.exit(0);
	}
}
