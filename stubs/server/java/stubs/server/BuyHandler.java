package stubs.server;

/**
 * /app/supermarket/buy/actions.php and buy/verify_buy_code.php: licence activation, referral
 * codes, payments and purchases. Every one of them refuses, in the form its screen expects.
 */
final class BuyHandler implements Http.Handler {
    private static final String NO_PAYMENT = "پرداخت و خرید اشتراک در این سرور ممکن نیست.";

    @Override
    public Http.Reply handle(Http.Req r) {
        if (r.path.endsWith("verify_buy_code.php"))
            return Http.Reply.html("<html><body dir=\"rtl\"><p>" + NO_PAYMENT + "</p><p>payment_error</p></body></html>");
        return switch (r.action()) {
            // no activation code exists on this server
            case "activeByCode" -> Http.Reply.json(Json.obj("result", "code_not_exist",
                    "message", "کد فعال سازی معتبر نیست."));
            // referral codes never give a discount here (plain text, as the screen compares it)
            case "checkMoaref" -> Http.Reply.text("code_not_exist");
            case "getAuthorityInfo" -> Http.Reply.json(Json.obj("result", "pay_not_exist",
                    "message", "پرداختی با این شناسه ثبت نشده است.", "is_payed", false, "amoung", 0));
            default -> Http.Reply.json(Json.obj("result", "error", "message", NO_PAYMENT));
        };
    }
}
