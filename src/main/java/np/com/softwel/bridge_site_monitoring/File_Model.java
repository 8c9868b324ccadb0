package np.com.softwel.bridge_site_monitoring;

/**
 * Describes one stored file. The constructor gives every field a non-null default, and content
 * starts as an empty byte array.
 */
public class File_Model {
    int fileNumber;
    String checksum, fileName, filePath, fileType, remarks;
    byte[] content;

    //Constructor and initializations-------------------------------------------------------------->
    public File_Model(){
        fileNumber = 0;
        checksum = "";
        fileName = "";
        filePath = "";
        fileType = "";
        remarks = "";
        content = "".getBytes();
    }

    //setters-------------------------------------------------------------------------------------->

    public void setFileNumber(int fileNumber){this.fileNumber = fileNumber;}
    public void setFilePath(String filePath){
        this.filePath = filePath;
    }

    public void setFileType(String fileType){
        this.fileType = fileType;
    }

    public void setFileName(String fileName){this.fileName = fileName;}

    public void setRemarks(String remarks){this.remarks=remarks;}

    /**
     * The array is stored as passed, not copied, so later changes by the caller show through here.
     */
    public void setContent(byte[] content) {this.content = content;}

    //getters-------------------------------------------------------------------------------------->

    public String getFilePath() {return filePath;}

    public String getFileType(){return fileType;}

    public String getFileName(){return fileName;}

    public int getFileNumber(){return fileNumber;}

    public String getRemarks(){return remarks;}

    /**
     * Returns the stored array itself, so changes to it alter this model.
     */
    public byte[] getContent() {return content;}

}
