// Stand-in for the host report platform: how a form opens.
package kd.bos.form;

public class OpenStyle {

    /**
     * Nothing reads the show type here, so every form is handled the same whatever is set; the
     * platform uses it to choose where the form opens.
     */
    private ShowType showType;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
