// Plain stand-in for the VIVO union SDK's pay request (the real SDK is not served here).
package com.vivo.unionsdk.open;

public class VivoPayInfo {
    public String productName;
    public String productDes;
    public String productPrice;
    public String vivoSignature;
    public String appId;
    public String transNo;
    public String uid;

    public static class Builder {
        private final VivoPayInfo info = new VivoPayInfo();

        public Builder setProductName(String productName) {
            info.productName = productName;
            return this;
        }

        public Builder setProductDes(String productDes) {
            info.productDes = productDes;
            return this;
        }

        public Builder setProductPrice(String productPrice) {
            info.productPrice = productPrice;
            return this;
        }

        public Builder setVivoSignature(String vivoSignature) {
            info.vivoSignature = vivoSignature;
            return this;
        }

        public Builder setAppId(String appId) {
            info.appId = appId;
            return this;
        }

        public Builder setTransNo(String transNo) {
            info.transNo = transNo;
            return this;
        }

        public Builder setUid(String uid) {
            info.uid = uid;
            return this;
        }

        public VivoPayInfo build() {
            return info;
        }
    }
}
