/*
 * Answers GET /isLive with HTTP 200 and a plain-text line containing the configured app.version,
 * so it can serve as a liveness check. Cross-origin calls are allowed from any origin.
 */
package dsc.keystore;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController(value = "ServiceStatusController")
@CrossOrigin(origins = "*")
public class ServiceStatusController {

  @Value("${app.version}")
  private String appversion;

  @GetMapping(value = "/isLive", produces = MediaType.TEXT_PLAIN_VALUE)
  public ResponseEntity<String> isLive() {
    return new ResponseEntity<>("Success. \n\nDSC Service version : " + appversion,
        HttpStatus.OK);
  }

}
