/*
 * Checked exception carrying a BillingResult built from a response code and message. That result's
 * message becomes the exception message, and an optional cause can be chained.
 */
package c.e.a.errors;

class ResultException extends Exception
{
	private ResultException(final BillingResult result)
	{
		this(result, null);
	}

	public ResultException(final int response, final String message)
	{
		this(new BillingResult(response, message));
	}

	private ResultException(final BillingResult result, final Exception cause)
	{
		super(result.getMessage(), cause);
		this.error = result;
	}

	public ResultException(final int response, final String message, final Exception se)
	{
		this(new BillingResult(response, message), se);
	}

	public BillingResult getError()
	{
		return error;
	}

	private final BillingResult error;
}
