/*
 * Boots the signing service as a Spring Boot application that can also be deployed into a servlet
 * container. Once the context is running, it writes one startup line to the log.
 */
package dsc;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;

@SpringBootApplication
@EnableAutoConfiguration
public class DigitalSignatureApplication
    extends
    SpringBootServletInitializer {

  private static final Logger logger = LogManager.getLogger(DigitalSignatureApplication.class);


  public static void main(final String[] args) {
    // run returns only after the context has started and throws if startup fails, so the log line
    // below records a successful start.
    SpringApplication.run(DigitalSignatureApplication.class, args);
    logger.info("DSC Signing Service Started.");
  }

}
