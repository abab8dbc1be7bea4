/**
 * Stand-in for the premium-SMS billing service that buys a locked chapter; it is not the real
 * service. It sends nothing and never confirms a payment: GameCanvas.smsConfirmed stays false, so
 * the wait always ends unpaid and the question is asked again.
 */
public class SmsSender {

	public static void send(String code, String number) {
		System.out.println("SMS stand-in: nothing sent, " + code + " to " + number + " stays unpaid");
	}
}
