/*
 * Holds an error label and an optional detail label, both trimmed on construction. The detail
 * defaults to an empty string, and a null argument fails in trim with a NullPointerException.
 */
package se.cytatia.bim.http;

public class SHError
  {  
  
    private String label = "";
    private String detailLabel = "";
    
    public SHError(String label)
      {
      this.label =  label.trim();
      }
    
    public SHError(String label, String detailLabel)
      {
      this.label = label.trim();
      this.detailLabel = detailLabel.trim();
      }

	/**
	 * @return the label
	 */
	public String getLabel()
		{
		
		return label;
		}

	/**
	 * @return the detailLabel
	 */
	public String getDetailLabel()
		{

		return detailLabel;
		}  
  }
