/*
 * Holds one SSH connection's settings as plain fields. All of them except id and enabled are fixed
 * at construction, and the id is assigned afterwards through setId.
 */
package com.calrilio.app.ssh;

/**
 * SSH连接配置，由SSHManager保存
 */
public class SSHConfig {

    /**
     * Null until setId is called, because the constructor does not assign it.
     */
    private String id;
    private String name;
    private String host;
    private int port;
    private String username;
    /** 为空时使用密钥认证 */
    private String password;
    private boolean enabled = true;

    public SSHConfig(String name, String host, int port, String username, String password) {
        this.name = name;
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getName() { return name; }
    public String getHost() { return host; }
    public int getPort() { return port; }
    public String getUsername() { return username; }
    public String getPassword() { return password; }
    public boolean isEnabled() { return enabled; }
}
