/*
 * Keeps an in-memory table that maps a client identifier to its Base64-encoded X.509 RSA public
 * key. The constructor fills the table with a single entry. Each instance builds its own table.
 */
package dsc.crypto;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PublicKeyRegistry {

  Map<String, String> primaryMap = new LinkedHashMap<>();
  Map<String, String> secondaryMap = new LinkedHashMap<>();
  Map<String, String> certificates = new LinkedHashMap<>();

  public PublicKeyRegistry() {
    certificates.put("ml6Hy4bSrBNZz+aItZmeHi1weKA=", "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkdAIiDq/lQ+tDDFYfcxHt8MaqF3JUFpxjciQORHpeNpQGORSFPqpxvvBtIx01pgIQcA9Kw0nLB8/zYbJoc9n6OJaaabzyuYU7KkpE8I/D4HhKQyf6na7yyPZbv+iw1On6DRyuKeOmDJAu8mRrcvUqCxApMUB0FfOOM6qZHKjBIeV9OPAg18YZw35bC+QQ/NPkN1aR+IwO7uHyDGD86PMcCsK+Y6MNDw1uwTlFVYvciDn2WV9ejAZc/J2ibjuHT/IvuvwRGxaTpO4CrUECV2soVju4B10SzQTiGQJkH4lwGt3CDirexG7lRzM8Lhqs/1pJ+/POJSSPcWfY4J+0kP+sQIDAQAB");
  }

  /**
   * Returns null for any unknown identifier, including null, because LinkedHashMap accepts a null
   * key.
   */
  public String getCertificate(String clientId) {
    return certificates.get(clientId);

  }

}
