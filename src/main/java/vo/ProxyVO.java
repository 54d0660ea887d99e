package vo;

import lombok.*;

/**
 * Proxy host and port for PubMed; an empty host means a direct connection.
 */
@Getter @AllArgsConstructor
public class ProxyVO {
    /**
     * The port is kept as text and parsed only when a host is set.
     */
    private String host, port;
}
