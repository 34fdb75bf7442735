package com.bravivex.portfolioprecision.dbdao.util;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * {@link IDataConnection} implementation for use with Web Services.
 *
 */
public class WebServiceConnection extends ADataConnection implements IDataConnection
{

    // HTTP protocol or HTTPS
    private String protocol_;
    // IP of web server
    private String host_;
    // port of web service

    private String port_;
    // context name of web application

    private String context_;
    // Username for login to web service application
    private String appUserId_;

    // password
    private String appPwd_;

    /**
     * Constructor
     *
     */
    public WebServiceConnection()
    {
        super();
    }

    public WebServiceConnection(final String protocol, final String host, final String port, final String context,
            final String appUserId, final String appPwd)
    {
        // Every value passes through its setter, so all fields except the password are trimmed.
        // Any null argument makes the constructor throw NullPointerException from trim().
        setProtocol(protocol);
        setHost(host);
        setPort(port);
        setContext(context);
        setAppUserId(appUserId);
        setAppPwd(appPwd);
    }

    /**
     * Constructor - Defaults protocol to HTTP
     *
     * @param host
     *            web server IP address
     * @param port
     *            web service port #
     * @param context
     *            application context name
     * @param appUserId
     *            User identity to connect to application
     * @param appPwd
     *            User password
     */
    public WebServiceConnection(final String host, final String port, final String context, final String appUserId,
            final String appPwd)
    {
        // Only the protocol is defaulted here, to "http". All other values still go through the
        // trimming setters.
        this("http", host, port, context, appUserId, appPwd);
    }

    public String getProtocol()
    {
        return protocol_;
    }

    public void setProtocol(String protocol)
    {
        // A null argument throws NullPointerException, so the protocol field is never null once
        // this setter has run.
        protocol_ = protocol.trim();
    }

    public String getHost()
    {
        return host_;
    }

    public void setHost(String host)
    {
        host_ = host.trim();
    }

    public String getPort()
    {
        return port_;
    }

    public void setPort(String port)
    {
        port_ = port.trim();
    }

    public String getContext()
    {
        return context_;
    }

    public void setContext(String context)
    {
        context_ = context.trim();
    }

    @Override
    public String getAppUserId()
    {
        return appUserId_;
    }

    public void setAppUserId(String appUserId)
    {
        appUserId_ = appUserId.trim();
    }

    @Override
    public String getAppPwd()
    {
        return appPwd_;
    }

    public void setAppPwd(String appPwd)
    {
        // The password is kept exactly as given. Unlike the other fields it is not trimmed, so
        // surrounding whitespace stays part of it.
        appPwd_ = appPwd;
    }

    public String buildUrl()
    {
        String protocol = (getProtocol() == null) ? "http" : getProtocol();
        return protocol + "://" + getHost() + ":" + getPort() + "/" + getContext();
    }

    /**
     * Protocol is always HTTP
     */
    public static String buildUrl(String host, String port, String context)
    {
        StringBuffer buf = new StringBuffer();
        buf.append("http://");
        buf.append(host);
        buf.append(":");
        buf.append(port);
        buf.append("/");
        buf.append(context);
        return buf.toString();
    }

    @Override
    public String getDescription()
    {
        // Reflection lists every non-transient field of this class and of its superclasses,
        // except appPwd_.
        return new ReflectionToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE).setExcludeFieldNames("appPwd_")
                .toString();
    }

    @Override
    public String toString()
    {
        // This gives only host, port and context, for example "dbhost:8080/app". Protocol, user
        // and password are left out.
        return (getHost() + ":" + getPort() + "/" + getContext());
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object obj)
    {
        if (obj instanceof WebServiceConnection)
        {
            WebServiceConnection webConnection = (WebServiceConnection) obj;

            // Equality covers user, host, port, context and password, but not the protocol. Any of
            // these still null, as after the no-argument constructor, makes this throw
            // NullPointerException.
            return (getAppUserId().equals(webConnection.getAppUserId())
                    && (getHost().equals(webConnection.getHost()) && (getPort().equals(webConnection.getPort()))
                            && (getContext().equals(webConnection.getContext()))
                            && (getAppPwd().equals(webConnection.getAppPwd()))));
        }
        // A null argument or any other type ends up here and is never equal.
        return false;
    }

    // CHECKSTYLE:OFF

    /** {@inheritDoc} */
    @Override
    public int hashCode()
    {
        // Each field adds 37 times its own hash, so the order of the lines does not change the
        // result. The password is not hashed, and a null field throws NullPointerException.
        int hashCode = 7;
        hashCode += 37 * host_.hashCode();
        hashCode += 37 * port_.hashCode();
        hashCode += 37 * context_.hashCode();
        hashCode += 37 * appUserId_.hashCode();
        return hashCode;
    }

    // CHECKSTYLE:ON
}
