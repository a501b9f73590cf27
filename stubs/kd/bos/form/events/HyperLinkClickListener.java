// Stand-in for the host report platform: listens for hyperlink clicks in a list.
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent evt);
}
