description Buy coffee beans
page Shop
label News: {mt_body}
button Show products -> products beans.dark|beans.light
label Products: {products}
button My purchases -> purchases
label Owned: {purchases}
button Buy dark beans -> buy beans.dark
label Purchase: {purchase}
