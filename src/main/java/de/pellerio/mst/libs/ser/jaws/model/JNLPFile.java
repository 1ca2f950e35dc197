/*
 * Root of the JAXB-bound JNLP document, holding codebase, href, resource blocks, application
 * descriptor and information. The resource-derived getters keep only the resource blocks that
 * match the running OS and architecture and merge their contents, so results depend on the
 * platform at call time. The URL, local file and JSP flag are not bound from XML and are only set
 * through their setters.
 */
package de.pellerio.mst.libs.ser.jaws.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name="jnlp")
public class JNLPFile {

    @XmlAttribute(name="codebase")
    private String codebase;

    @XmlAttribute(name="href")
    private String href;

    @XmlElement(name="resources")
    private List<Resource> resources;

    @XmlElement(name="application-desc")
    private ApplicationDescriptor descriptor;

    @XmlElement(name="information")
    private Information information;

    private String jnlpUrl;

    private File localPath;

    private boolean isJSP = false;

    /**
     * Non-null defaults let getCodebase, the resource streams and toString run on a document
     * lacking these elements.
     */
    public JNLPFile() {
        codebase = "";
        href = "";
        resources = new ArrayList<>(10);
        descriptor = new ApplicationDescriptor();
        information = new Information();
    }

    @XmlTransient
    public boolean isJSP() {
        return this.isJSP;
    }

    public void setJSP(boolean JSP) {
        isJSP = JSP;
    }

    public void setJNLPUrl(String jnlpUrl) {
        this.jnlpUrl = jnlpUrl;
    }

    @XmlTransient
    public String getJNLPUrl() {
        return jnlpUrl;
    }

    public void setLocalPath(File localPath) {
        this.localPath = localPath;
    }

    @XmlTransient
    public File getLocalPath() {
        return localPath;
    }

    public Information getInformation() {
        return information;
    }

    public String getCodebase() {
        final int len = codebase.length();
        return len > 0 && codebase.charAt(len-1) == '/' ? codebase.substring(0, len-1) : codebase;
    }

    public String getHref() {
        return href;
    }

    public List<Resource> getResources() {
        return resources;
    }

    /**
     * Returns the java element of any matching resource block, not necessarily the first; null
     * when no matching block declares one.
     */
    public Java getJava() {
        return resources.stream().filter(Resource::isForCurrentOs).filter(r -> r.getJava() != null)
                .findAny().map(r -> r.getJava()).orElse(null);
    }

    /**
     * Jars from every matching block, with duplicates removed by Jar.equals and encounter order
     * kept.
     */
    public List<Jar> getJars() {
        return resources.stream().filter(Resource::isForCurrentOs).flatMap(s -> s.getJars().stream())
                .distinct().collect(Collectors.toList());
    }

    public List<Jar> getNativeJars() {
        return resources.stream().filter(Resource::isForCurrentOs).flatMap(s -> s.getNativeJars().stream())
                .distinct().collect(Collectors.toList());
    }

    /**
     * Unlike the jar lists, properties are not deduplicated, so the same property in two blocks
     * appears twice.
     */
    public List<Property> getProperties() {
        return resources.stream().filter(Resource::isForCurrentOs).flatMap(s -> s.getProperties().stream())
                .collect(Collectors.toList());
    }

    public ApplicationDescriptor getDescriptor() {
        return descriptor;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(1000);
        sb.append("Codebase: ").append(codebase);
        sb.append("\nHref: ").append(href);
        sb.append("\nResources:\n  ");
        StringBuilder res = new StringBuilder(1000);
        // Each resource's lines are indented by four spaces under the two-space "Resources:"
        // block; the trims remove the trailing separators.
        resources.stream().forEach(r -> res.append(r.toString()
                                .replaceAll("\n","\n    ").trim())
                                .append("\n  "));
        sb.append(res.toString().trim());
        String desc = descriptor.toString().replaceAll("\n", "\n  ").trim();
        sb.append("\nDescriptor:\n  ").append(desc);
        String info = information.toString().replaceAll("\n", "\n  ").trim();
        sb.append("\nInformation:\n  ").append(info);
        return sb.toString();
    }

}
