/*
 * Carries one attached file: its number, owning form id, name, caption, type and raw bytes. Each
 * of these has a setter and getter, while checksum is set only by the constructor and has neither.
 * The constructor sets every string to empty, the number to 0 and the content to an empty byte
 * array, so getters return null only after null is stored.
 */
package np.com.softwel.bridge_site_monitoring;

public class File_Model {
    int fileNumber;
    String checksum, formId, fileName, caption, fileType;
    byte[] content;

    //Constructor and initializations-------------------------------------------------------------->
    public File_Model(){
        fileNumber = 0;
        checksum = "";
        formId = "";
        fileName = "";
        caption = "";
        fileType = "";
        content = "".getBytes();
    }

    //setters-------------------------------------------------------------------------------------->

    public void setFileNumber(int fileNumber){this.fileNumber = fileNumber;}
    public void setFileName(String fileName){
        this.fileName = fileName;
    }

    public void setCaption(String caption){
        this.caption = caption;
    }

    public void setFormId(String formId){this.formId = formId;}

    public void setFileType(String fileType){this.fileType=fileType;}

    /**
     * Stores the caller's array itself, so later changes to that array show through getContent.
     */
    public void setContent(byte[] content) {this.content = content;}

    //getters-------------------------------------------------------------------------------------->

    public String getFileName() {return fileName;}

    public String getCaption(){return caption;}

    public String getFormId(){return formId;}

    public int getFileNumber(){return fileNumber;}

    public String getFileType(){return fileType;}

    public byte[] getContent() {return content;}

}
